/*
 * Hosts a web page inside an SWT Browser as the body of an Eclipse view and links the two sides in
 * both directions. initializeViewBrowser builds the page from the bundled index.css and index.js
 * plus CSS variables taken from the workbench colour theme. Page JavaScript calls back into Java
 * through the BrowserFunction subclasses, for links, file links, HTML snippets, chat and prompts.
 * Java pushes state to the page with sendBrowserEvent, as JSON messages keyed by "type". The JDK,
 * Maven and JAM helpers and the prompt gate all depend on the shared AccessController and
 * JAMConnector singletons.
 */
package com.ibm.ama.dt.internal.views;

import com.ibm.ama.dt.Messages;
import com.ibm.ama.dt.commons.utils.JavaUtils;
import com.ibm.ama.dt.commons.utils.MavenUtils;
import com.ibm.ama.dt.commons.utils.ResourceUtils;
import com.ibm.ama.dt.extension.IWCAJavaFunctionProvider;
import com.ibm.ama.dt.internal.access.AccessController;
import com.ibm.ama.dt.internal.access.AccessController.AccessState;
import com.ibm.ama.dt.internal.access.AccessController.AccessValidator;
import com.ibm.ama.dt.internal.async.JobChangeListener;
import com.ibm.ama.dt.internal.async.JobManager;
import com.ibm.ama.dt.internal.logging.Logger;
import com.ibm.ama.dt.internal.logging.PluginLogger;
import com.ibm.ama.dt.internal.tools.JAMConnector;
import com.ibm.ama.dt.internal.tools.JAMUtilities;
import com.ibm.ama.dt.internal.utils.RecipeJRESelector;
import com.ibm.ama.dt.internal.utils.Utils;
import com.ibm.ama.dt.internal.utils.Utils.DuplicateSelectionException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.themes.ITheme;
import org.eclipse.ui.themes.IThemeManager;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.FrameworkUtil;

public class CommonView extends ViewPart {

	// placeholder in remediation prompts that is replaced with the selected text
	private static String JAM_PROMPT_PLACEHOLDER = "<PLACE_HOLDER_FOR_INPUT>";
	
	/**
	 * These singletons are fetched once per view instance. jamConnector is handed to every
	 * JAMUtilities call, and accessController supplies the provider for the model, entitlement and
	 * prompt checks.
	 */
	protected JAMConnector jamConnector = JAMConnector.getInstance();
	protected JobManager jobManager = JobManager.getInstance();
	protected AccessController accessController = AccessController.getInstance();
	protected String promptLibModel = null;	
	
    /**
     * Opened both by HandleStartChatClick and by executePrompt before it sends a chat message.
     */
    public static final String CHAT_VIEW_ID = "com.ibm.wca.core.views.ChatView";
	
	@Override
	public void createPartControl(Composite parent) {
	}

	@Override
	public void setFocus() {
	}
	
	/**
	 * Builds the full page as one HTML string and hands it, with webviewDir and tempWorkingFile,
	 * to Utils.setUrlOnBrowser. The ${...} tokens are filled with String.replace, which replaces
	 * every occurrence of each token.
	 */
	public void initializeViewBrowser(Browser browser, String webviewDir, String tempWorkingFile) {	
		// Index 0 of the array is "dark" or "light", and index 1 is the ":root { ... }" CSS block.
		String[] styles = initializeThemeVars();
		String carbonTheme = styles[0]; 
		String themeCSSVars = styles[1];
		String htmlTemplate = 
			"<!DOCTYPE html>\n" + 
			"<html data-carbon-theme=\"${carbonTheme}\" lang=\"${locale}\">\n" + 
			"  <head>\n" + 
			"    <meta charset=\"UTF-8\" />\n" + 
			"    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" />\n" + 
			"    <title>IBM Application Modernization Accelerator Developer Tools</title>\n" + 
			"    <style id=\"themeCSSVars\">${themeCSSVars}</style>\n" + 
			"    <style>${css}</style>\n" + 
			"  </head>\n" + 
			"    <body>\n" + 
			"        <div class=\"${carbonThemeText}\" id=\"root\"></div>\n" +
			"        <script type=\"module\">${js}</script>\n" + 
			"    </body>\n" + 
			"</html>\n";
		try {
			String css = loadCss(webviewDir);
			String jsSource = loadJs(webviewDir);
			// For example, "dark" gives data-carbon-theme="g90" and class "dark-theme". Anything
			// else gives "white" and "light-theme".
			String carbonThemeId = carbonTheme.equals("dark") ? "g90" : "white";
			String carbonThemeText = carbonTheme.equals("dark") ? "dark-theme" : "light-theme";

			htmlTemplate = htmlTemplate.replace("${carbonThemeText}", carbonThemeText);
			htmlTemplate = htmlTemplate.replace("${carbonTheme}", carbonThemeId);
			htmlTemplate = htmlTemplate.replace("${js}", jsSource);
			htmlTemplate = htmlTemplate.replace("${css}", css);
			htmlTemplate = htmlTemplate.replace("${themeCSSVars}", themeCSSVars);
			htmlTemplate = htmlTemplate.replace("${locale}", Locale.getDefault().toString());
			Logger.logDebug("Detected locale: " + Locale.getDefault(), null);
			Utils.setUrlOnBrowser(browser, htmlTemplate, webviewDir, tempWorkingFile);
		} catch (Exception e) {
			String errorMsg = Messages.getMessage("errorOnViewInit");
			Logger.logError(errorMsg, e);
			throw new RuntimeException(errorMsg, e);
		}
	}

	/**
	 * Returns the name of the Model used in the LLM Library, if no authorized provider or valid model is found this
	 * returns "latest" as the default model
	 * @return String of the llm model name
	 */
	public String getPromptLibModel() {
		// This value is returned whenever there is no provider, the plan check fails, the provider
		// returns a null LLM id or getLLMID throws.
		String promptLibModel = "latest";
		
		// only use the provider's model when a provider is available and the plan is authorized
		IWCAJavaFunctionProvider wcajavaProvider = accessController.getWCAJavaProvider();
		// This is the same condition entitlementCheckForWCA4EJ tests. The && skips
		// isUserPlanAuthorized when the provider is null.
		if ((wcajavaProvider != null) && wcajavaProvider.isUserPlanAuthorized(true)) {
			try {
				String llmModelName = wcajavaProvider.getLLMID();
				if (llmModelName != null) {
					promptLibModel = llmModelName;
				}
			} catch (Exception e) {
				Logger.logError(Messages.getMessage("errorGettingModelName"), e);
			}
		}
		
		Logger.logDebug("Model used for assisted fixes: " + promptLibModel, null);
		return promptLibModel;
	}
	
	/**
	 * Reads every colour in the current workbench theme's registry and emits it as a CSS custom
	 * property. It also decides whether the page should use the dark or the light Carbon theme.
	 */
	protected String[] initializeThemeVars() {
		String E4_DARK_THEME_ID = "org.eclipse.e4.ui.css.theme.e4_dark";
		IThemeManager themeManager =  PlatformUI.getWorkbench().getThemeManager();
		ITheme currentTheme = themeManager.getCurrentTheme();

		Set<String> colorkeys = currentTheme.getColorRegistry().getKeySet();
		// The lambda ignores its element, so this is true only when the registry has at least one
		// key and the theme id starts with the E4 dark id.
		boolean hasDarkTheme = colorkeys.stream().anyMatch(t -> currentTheme.getId().startsWith(E4_DARK_THEME_ID));
		boolean isDisplayDark = Display.isSystemDarkTheme();	

		boolean isDarkThemeRGB = false;
		StringBuilder styles = new StringBuilder(":root {");

		for (String colorId : currentTheme.getColorRegistry().getKeySet()) {
			RGB colorRGB = currentTheme.getColorRegistry().getRGB(colorId);
			// Use a known theme color to check the dark-ness
			if (colorId.equals("org.eclipse.ui.workbench.INACTIVE_TAB_BG_END")) {
				// if the RGB color is dark.
				isDarkThemeRGB = colorRGB.red < 129 && colorRGB.green < 129 && colorRGB.blue < 129;
			}

			// Dots become dashes. For example, "org.eclipse.ui.workbench.INACTIVE_TAB_BG_END"
			// becomes "--org-eclipse-ui-workbench-INACTIVE_TAB_BG_END".
			String cssVariable = "--" + colorId.replace('.', '-');
			styles.append("    " + cssVariable + ": rgb(" + colorRGB.red + ", " + colorRGB.green + ", " + colorRGB.blue + "); ");
		}	

		// The user used the E4 dark theme or the system calls for dark mode
		String theme = (isDisplayDark && hasDarkTheme) || isDarkThemeRGB ? "dark" : "light";
		styles.append("}");
		String updatedStyles = styles.toString();

		// Callers rely on this order: theme first, then the CSS text.
		return new String[] {theme, updatedStyles};
	}	

	/**
	 * Re-reads the workbench theme and patches the live page in place instead of reloading it. The
	 * page must already contain an html element and the elements with ids themeCSSVars and
	 * page-wrapper-theme.
	 */
	protected void onThemeChangeUpdateUi(Browser browser) {
		String[] themeCSSVars = initializeThemeVars();
		String updatedThemeCSSVars = themeCSSVars[1];
		String updatedCarbonTheme = themeCSSVars[0];
		String carbonThemeId = updatedCarbonTheme.equals("dark") ? "g90" : "white";

		browser.execute("document.getElementsByTagName('html')[0].setAttribute('data-carbon-theme', '" + carbonThemeId + "');");
		// The CSS text is placed inside a single-quoted JavaScript string literal as it is.
		browser.execute("document.getElementById('themeCSSVars').textContent = '" + updatedThemeCSSVars + "';");
		// This rebinds the onclick to a handleThemeChange function that is expected to exist in
		// the page's global scope.
		browser.execute("document.getElementById('page-wrapper-theme').onclick = handleThemeChange");
	}	
	
	/**
	 * Concatenates each listed stylesheet into one string, with a newline after each, for inlining
	 * into a style tag. Any failure is logged and rethrown as a RuntimeException naming the path.
	 */
	protected String loadCss(String webviewDir) {
		StringBuilder css = new StringBuilder();
		// add any new css files to the list below
		String[] cssFiles = { "index.css" };
		for (String file : cssFiles) {
			// The directory and the file name are joined with no separator, so webviewDir must end
			// with "/" and form a valid URI.
			String cssFilePath = webviewDir + file;
			// FileLocator.toFileURL turns a bundle-relative URL into a file URL before the stream
			// is opened. The content is decoded as UTF-8.
			try (InputStream in = FileLocator.toFileURL(new URI(cssFilePath).toURL()).openStream()) {
				css.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				css.append("\n");
			} catch (Exception e) {
				String errorMsg = Messages.getMessage("errorLoadingCSS", cssFilePath);
				PluginLogger.logError(errorMsg, e);
				throw new RuntimeException(errorMsg, e);
			}
		}
		return css.toString();
	}	
	
	/**
	 * Works like loadCss, but for the script files whose text is inlined into the module script
	 * tag.
	 */
	protected String loadJs(String webviewDir) {
		StringBuilder js = new StringBuilder();
		// add any new js files to the list below
		String[] jsFiles = { "index.js" };
		for (String file : jsFiles) {
			String jsFilePath = webviewDir + file;
			try (InputStream in = FileLocator.toFileURL(new URI(jsFilePath).toURL()).openStream()) {
				js.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				js.append("\n");
			} catch (Exception e) {
				String errorMsg = Messages.getMessage("errorLoadingJS", jsFilePath);
				PluginLogger.logError(errorMsg, e);
				throw new RuntimeException(errorMsg, e);
			}
		}

		return js.toString();
	}
	
	/**
	 * Routes pages that try to open a new window to the system's external program instead of a new
	 * SWT window.
	 */
	protected void attachOpenWindowListener(Browser browser, Composite parent) {
		browser.addOpenWindowListener(new OpenWindowListener() {
			@Override
			public void open(WindowEvent event) {
				// If the new window is not required, the handler returns without setting
				// event.browser, and no window is opened.
				if (!event.required) {
					return;
				}
				Shell tempShell = new Shell(parent.getDisplay(), SWT.NONE);

				Browser tempBrowser = new Browser(tempShell, SWT.NONE);
				// SWT needs a target browser for the new window. A hidden, never-opened shell and
				// browser serve only to catch the first navigation.
				event.browser = tempBrowser;

				tempBrowser.addLocationListener(new LocationListener() {
					@Override
					public void changing(LocationEvent event) {
						// Open the link externally
						Program.launch(event.location);

						// Close the temporary browser
						tempBrowser.dispose();
						tempShell.dispose();
					}

					@Override
					public void changed(LocationEvent event) {
					}
				});
			}
		});
	}
	
	/**
	 * Registered under a JavaScript name. The page calls it with the URL as its first argument,
	 * which must be a String, and it opens that URL in a workbench browser.
	 */
	protected class HandleLinkClick extends BrowserFunction {
		IProject rootProject;
		public HandleLinkClick(Browser browser, String name) {
			super(browser, name);
		}

		@Override
		public Object function(Object[] arguments) {
			// The work is deferred with asyncExec, so the JavaScript call returns null at once.
			// Errors are only logged.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					try {
						IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport().createBrowser(null);
						browser.openURL(new URI((String) arguments[0]).toURL());
					} catch (PartInitException | MalformedURLException | URISyntaxException e) {
						Logger.logError("An error occurred while opening the link", e);
					}

				}
			});
			return null;
		}
	}	
	
	/**
	 * Called from JavaScript with no arguments needed. It brings up the chat view identified by
	 * CHAT_VIEW_ID on the active page.
	 */
	protected class HandleStartChatClick extends BrowserFunction {
		public HandleStartChatClick(Browser browser, String name) {
			super(browser, name);
		}

		@Override
		public Object function(Object[] arguments) {
			// The runnable runs later on the UI thread. A PartInitException is logged and rethrown
			// there, not returned to the page.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
					try {
						// open the WCA chat view
						page.showView(CHAT_VIEW_ID);
					} catch (PartInitException e) {
						String msg =  Messages.getMessage("errorShowingChatView");
						Logger.logError(msg, e);
						throw new RuntimeException(msg, e);
					}
				}
			});
			return null;
		}
	}	
	
	/**
	 * Returns null with no dialog when there is no selection, when it is empty or when it is not a
	 * structured selection. It shows an error dialog and returns null when ResourceUtils finds no
	 * project in the selection.
	 */
	public IProject initSelectedProject() {
		IProject selectedProject = null;
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IStructuredSelection selection = null;
		try {
			selection = (IStructuredSelection) window.getSelectionService()
					.getSelection();
			// The first element is checked, so an empty selection also returns early.
			if (selection == null || selection.getFirstElement() == null) {
				return null;
			}
		} catch (ClassCastException ex) {
			//current selection is not a structured selection
			return null;
		}
		if (selection != null) {
			selectedProject = ResourceUtils.getProjectFromSelection(selection);
			if (selectedProject == null) {
				// Display.getCurrent() is non-null only on the UI thread, so this path expects to
				// be called there.
				Shell shell = Display.getCurrent().getActiveShell();
				MessageDialog dialog = new MessageDialog(shell, Messages.getMessage("errorIncorrectResourceSelectionTitle"), null,
						Messages.getMessage("errorIncorrectResourceSelectionMessage"), MessageDialog.ERROR,
						new String[] { "OK" }, 0);
				dialog.open();
			}
		}
		return selectedProject;
	}
	
	/**
	 * Reads the whole file into memory and returns its Base64 text. The page receives the issues
	 * JSON this way, as one safe payload field. An IOException is logged and rethrown as a
	 * RuntimeException naming the file.
	 */
	protected String encodeJsonPayload(String filename) {
		String encodedPayload = null;
		try {
			byte[] readJson = Files.readAllBytes(Paths.get(filename));

			encodedPayload = encodeBase64(readJson);
		} catch (JSONException | IOException e) {
			String errorMsg = Messages.getMessage("errorEcondingFile", filename);
			PluginLogger.logError(errorMsg, e);
			throw new RuntimeException(errorMsg, e);
		}
		return encodedPayload;

	}
	
	/**
	 * Uses the standard Base64 alphabet with padding. For example, the bytes of "{}" encode to
	 * "e30=". The output is ASCII only, so decoding it with the default charset keeps it
	 * unchanged.
	 */
	private String encodeBase64(byte[] encodeMe) {
		byte[] encodedBytes = Base64.getEncoder().encode(encodeMe);
		return new String(encodedBytes);
	}
	
	/**
	 * Opens a project file in its editor when the page calls this with a path as its first
	 * argument.
	 */
	protected class HandleFileLinkClick extends BrowserFunction {
		IProject rootProject;
		public HandleFileLinkClick(IProject rootProject, Browser browser, String name) {
			super(browser, name);
			this.rootProject = rootProject;
		}

		@Override
		public Object function(Object[] arguments) {
			String href = (String) arguments[0];
           
			IWorkbench wb = PlatformUI.getWorkbench();
			IWorkbenchWindow window= wb.getActiveWorkbenchWindow();
			IWorkbenchPage page = window.getActivePage();
			// The href is resolved relative to rootProject, so the page must send a
			// project-relative path such as "src/main/java/A.java".
			IFile file = rootProject.getFile(href);
			
			try {
				// This runs directly on the calling thread, without asyncExec, and activates the
				// editor. A failure is only logged with the file name.
				IDE.openEditor(page, file, true);
			} catch (PartInitException e) {
				Logger.logError(Messages.getMessage("errorOpeningEditor", file.getName()), e);
			}
				
			return null;
		}
	}	
	
	
	/**
	 * Opens an HTML fragment from the page as a standalone themed document. The CSS and theme
	 * values are frozen when the function is created, so a later theme change does not reach these
	 * pages.
	 */
	protected class HandleHTMLSnippet extends BrowserFunction {
		private String styling;
		private String styleVars;
		private String carbonTheme;
        
		/**
		 * The styles array has the same layout as the one initializeThemeVars returns: theme
		 * first, then the CSS variables.
		 */
		public HandleHTMLSnippet(Browser browser, String name, String css, String[] styles) {
			super(browser, name);
			styling = css;
			carbonTheme = styles[0];
			styleVars = styles[1];
		}

		// Writes the given HTML snippet into a themed page and opens it in a workbench browser
		@Override
		public Object function(Object[] arguments) {
		
		    // The file is written into this bundle's state location, which is a writable
		    // per-workspace directory.
		    String parentPath  = Platform.getStateLocation(FrameworkUtil.getBundle(this.getClass())).makeAbsolute().toString();
		    String htmlInput = (String) arguments[0];
		    String pageTitle = (String) arguments[1];
		    
		    String carbonThemeId = carbonTheme.equals("dark") ? "g90" : "white";
		    String carbonThemeText = carbonTheme.equals("dark") ? "dark-theme" : "light-theme";
		    String htmlSnippet = "<!DOCTYPE html>\n" + 
					"<html data-carbon-theme=\"${carbonTheme}\" lang=\"en\">\n" + 
					"    <head>\n" + 
					"        <meta charset=\"UTF-8\" />\n" + 
					"        <title>${pageTitle}</title>\n" + 
					"        <style id=\"themeCSSVars\">${themeCssVars}</style>\n" + 
					"        <style>${css}</style>\n" + 
					"    </head>\n" + 
					"    <body class='amadt-html-snippet amadt-innerhtml-wrapper'>\n" + 
					"        <div class=\"${carbonThemeText}\" id=\"root\"></div>\n" +
					"        ${htmlInput}\n" + 
					"    </body>\n" + 
					"</html>\n";
		    htmlSnippet = htmlSnippet.replace("${css}", styling);
		    htmlSnippet = htmlSnippet.replace("${themeCssVars}", styleVars);
		    htmlSnippet = htmlSnippet.replace("${carbonThemeText}", carbonThemeText);
		    htmlSnippet = htmlSnippet.replace("${carbonTheme}", carbonThemeId);
		    // The page's HTML is inserted as it is. The title is substituted after it, so any
		    // "${pageTitle}" text inside the snippet is replaced too.
		    htmlSnippet = htmlSnippet.replace("${htmlInput}", htmlInput);
		    htmlSnippet = htmlSnippet.replace("${pageTitle}", pageTitle);
		    // The file name is fixed, so each call overwrites the previous report before opening
		    // it.
		    String issueDetailsPath = parentPath + "/issue_details.html";
		    URI fullIssueDetailsPath = new File(issueDetailsPath).toURI();
			try {
				// The file is written as UTF-8, which matches the meta charset declared in the
				// template.
				FileWriter file = new FileWriter(issueDetailsPath, StandardCharsets.UTF_8);
				BufferedWriter bw  = new BufferedWriter(file);
				bw.write(htmlSnippet);
				bw.close();
				// Opens the written file through its file URI in a workbench browser. Any failure
				// in writing or opening is only logged, and the page gets null.
				IWebBrowser brow = PlatformUI.getWorkbench().getBrowserSupport().createBrowser("View Report");
				brow.openURL(fullIssueDetailsPath.toURL());
			} catch (Exception e) {
				Logger.logError(Messages.getMessage("errorOpeningIssueDetails", fullIssueDetailsPath), e);
			}
			
		
		    return null;
		}
	}
	
	/**
	 * Returns the JRE path for the project from JavaUtils, or null if the lookup throws. The error
	 * is logged, and the null is passed on to the JAM calls below.
	 */
	protected String getJavaHome(IProject project) {
		String javaHome = null;
		try {
			javaHome = JavaUtils.getJREPathForProject(project);
		} catch (Exception e) {
			Logger.logError(Messages.getMessage("errorGettingJavaPathForProject", project), e);
		}
		return javaHome;
	}	
	
	/**
	 * Delegates the choice of a JRE that fits the source and target versions to RecipeJRESelector.
	 */
	protected String getTargetJavaHome(IProject project, String sourceJavaVersion, String targetJavaVersion ) {
		RecipeJRESelector selector = new RecipeJRESelector(project, sourceJavaVersion, targetJavaVersion);
		return selector.getSelectedJREPath();
	}
	
	/**
	 * The Java home and the Maven executable are resolved again on each call. Either may be null
	 * when lookup fails, and the listener is passed through unchanged.
	 */
	protected void runJAMBuild(JobChangeListener listener, IProject project) {
		JAMUtilities.runJAMBuild(jamConnector, listener, getJavaHome(project), getMavenExec(project), project);
	}
	
	protected void getTargetJavaLevels(JobChangeListener listener, IProject project, String selectedSourceVersion, 
			String appModFlow) {		
		JAMUtilities.getTargetJavaLevels(jamConnector, listener, getJavaHome(project), getMavenExec(project), project, selectedSourceVersion, appModFlow);
	}	
	
	protected void getSourceJavaLevels(JobChangeListener listener, IProject project, String sourceServerLevel) {		
		JAMUtilities.getSourceJavaLevels(jamConnector, listener, getJavaHome(project), getMavenExec(project), project, sourceServerLevel);
	}
	
	/**
	 * Returns the Maven executable path from MavenUtils, or null if the lookup throws. The failure
	 * is logged with the project name.
	 */
	protected String getMavenExec(IProject project) {
		String mavenExecPath = null;
		try {
			mavenExecPath = MavenUtils.getMavenForProject(project);
		} catch (Exception e) {
			Logger.logError(Messages.getMessage("errorGettinMavenPathForProject", project.getName()), e);
		}
		return mavenExecPath;
	}	
	
	/**
	 * Tells the page whether a JDK suitable for the chosen migration exists. An exact match clears
	 * earlier messages, an inexact match warns with the selected JRE's name, and no match shows an
	 * error.
	 */
	protected void validateJDKVersion(Browser browser, IProject rootProject, String sourceJavaVersion, 
			String targetJavaVersion) {
		RecipeJRESelector selector = new RecipeJRESelector(rootProject, sourceJavaVersion, targetJavaVersion);
		RecipeJRESelector.JREMatch validJDK = selector.doesValidJDKExist();
		// The switch has no default, so any other JREMatch value sends nothing to the page.
		switch (validJDK) {
			case EXACT_MATCH:
				Logger.logTrace("Exact match found", null);
				resetJDKWarningError(browser);
				break;
			case INEXACT_MATCH:
				Logger.logTrace("Inexact match found", null);
				showJDKWarning(browser, selector.getSelectedJREName());
				break;
			case NO_MATCH:
				Logger.logTrace("No match found", null);
				showJDKError(browser);
			}
	}
	
	/**
	 * The "type" values jdkwarning, jdkerror and resetJDKErrorWarningMessages must match what the
	 * page script listens for.
	 */
	private void showJDKWarning(Browser browser, String jdkName) {
		JSONObject message = new JSONObject();

		message.put("type", "jdkwarning");
		message.put("jdkName", jdkName);
		sendBrowserEvent(browser, message.toString());
	}		
	
	private void showJDKError(Browser browser) {
		JSONObject message = new JSONObject();

		message.put("type", "jdkerror");
		sendBrowserEvent(browser, message.toString());
	}			
	
	private void resetJDKWarningError(Browser browser) {
		JSONObject message = new JSONObject();

		message.put("type", "resetJDKErrorWarningMessages");
		sendBrowserEvent(browser, message.toString());
	}	
	
	/**
	 * The expiration text is passed through as it is. checkTrialExpiring supplies it as the days
	 * string from AccessController.
	 */
	protected void showTrialExpiration(Browser browser, String expiration) {
		JSONObject message = new JSONObject();

		message.put("type", "trial_expiration");
		message.put("trial_expiration", expiration);
		sendBrowserEvent(browser, message.toString());
	}	
	
	protected void resetTrialExpiration(Browser browser) {
		JSONObject message = new JSONObject();

		message.put("type", "trial_expiration_reset");
		sendBrowserEvent(browser, message.toString());
	}
	
	/**
	 * Only the TRIAL_EXPIRED and UNAUTHORIZED states send a message. Any other state leaves the
	 * page unchanged.
	 */
	protected void showUnauthorizedWarning(Browser browser, AccessValidator accessValidator) {
		AccessState accessState = accessValidator.getAccessState();
		if (accessState == AccessState.TRIAL_EXPIRED) {
			JSONObject message = new JSONObject();

			message.put("type", "trial_expired");
			sendBrowserEvent(browser, message.toString());			
		} else if (accessState == AccessState.UNAUTHORIZED) {
			JSONObject message = new JSONObject();

			message.put("type", "unauthorized");
			sendBrowserEvent(browser, message.toString());					
		}		
	}
	
	protected void resetUnauthorizedWarning(Browser browser) {
		JSONObject message = new JSONObject();

		message.put("type", "unauthorized_reset");
		sendBrowserEvent(browser, message.toString());
	}
	
	/**
	 * Sends the remaining trial days only while the state is TRIAL_AUTHORIZED. In any other state
	 * it sends nothing, and it does not reset an earlier message.
	 */
	protected void checkTrialExpiring(Browser browser, AccessValidator accessValidator) {
		AccessState accessState = accessValidator.getAccessState();
		if (accessState == AccessState.TRIAL_AUTHORIZED) {
			long expiration = accessValidator.getTrialExpiration();
			String expirationDays = accessController.getDaysUntilExpiration(expiration);
			showTrialExpiration(browser, expirationDays);
		}
	}
	
	/**
	 * The action name is fixed when the function is created, and the page supplies the rule id,
	 * prompt text and description in that order.
	 */
	protected class HandleExecutePromptClick extends BrowserFunction {
		private String actionName;
		
		public HandleExecutePromptClick(Browser browser, String name, String actionName) {
			super(browser, name);
			this.actionName = actionName;
		}

		@Override
		public Object function(Object[] arguments) {
			// The prompt runs later on the UI thread, so the dialogs and the syncExec in
			// executePrompt run there. The JavaScript call returns null right away.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					String ruleId = (String) arguments[0];
					String promptText = (String) arguments[1];
					String promptDescription = (String) arguments[2];
					executePrompt(ruleId, promptText, promptDescription, actionName);
				}
			});
			return null;
		}			
	}
	
	/**
	 * Sends the selected editor text to the chat view, using promptText as a template. It stops
	 * with a log entry or a dialog, in this order, when the provider is missing, the user is not
	 * logged in, the plan is not authorized, more than one selection exists or the selected text
	 * is empty. ruleId is only logged.
	 */
	protected void executePrompt(String ruleId, String promptText, String promptDescription, String actionNameKey) {
		Logger.logEntry(this.getClass().getName(), "executePrompt", "ruleId: " + ruleId, "promptText: " + promptText, "promptDescription: " + promptDescription, "actionNameKey: " + actionNameKey);
		
		// Checks for logged in / authorized before executing
		IWCAJavaFunctionProvider wcajavaProvider = accessController.getWCAJavaProvider();
		if (wcajavaProvider == null) {
			Logger.logError(Messages.getMessage("errorActionRequiresEJA"), null);
			return;
		}
		boolean loggedIn = wcajavaProvider.isUserLoggedIn(false); // false = not force
		// Because of short-circuiting, the second check with true runs only when the first check
		// with false reports that the user is not logged in. The method stops only if both report
		// false.
		if (!loggedIn && ! wcajavaProvider.isUserLoggedIn(true)) {
			Logger.logError(Messages.getMessage("errotActionRequiresWCALogin"), null);
			return;
		}
		// Here the plan check passes false, while getPromptLibModel and entitlementCheckForWCA4EJ
		// pass true.
		if (!wcajavaProvider.isUserPlanAuthorized(false)) {
			Logger.logError(Messages.getMessage("errorActionRequiresWCAStandardPlan"), null);
			return;
		}
		
		String selectedText = null;
		try {
			selectedText = Utils.getSelectedText();
		} catch (DuplicateSelectionException e) {
			Shell shell = Display.getCurrent().getActiveShell();
			MessageDialog dialog = new MessageDialog(shell, Messages.getMessage("errorMultipleSelectionsTitle"), null,
					Messages.getMessage("errorMultipleSelectionsMessage", e.firstTitle, e.secondTitle),
					MessageDialog.ERROR, new String[] {"OK"}, 0);
			dialog.open();
			return;
		}

		// Only an empty string triggers this dialog. The comparison is written with the literal
		// first so that it does not throw for null.
		if ("".equals(selectedText)) {
			Shell shell = Display.getCurrent().getActiveShell();
			MessageDialog dialog = new MessageDialog(shell, Messages.getMessage("errorNoTextSelectedTitle"), null,
					Messages.getMessage("errorNoTextSelectedMessage"),
					MessageDialog.ERROR, new String[] {"OK"}, 0);
			dialog.open();
			return;
		}

		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// Every occurrence of the placeholder is replaced. For example, "Fix:
		// <PLACE_HOLDER_FOR_INPUT>" with selection "x" becomes "Fix: x".
		String prompt = promptText.replace(JAM_PROMPT_PLACEHOLDER, selectedText);
		// syncExec blocks until the view is shown and the data is sent. When it is called on the
		// UI thread, as it is from HandleExecutePromptClick, SWT runs it immediately.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					// open the WCA chat view
					page.showView(CHAT_VIEW_ID);
				} catch (Exception e) {
					String errorMsg = Messages.getMessage("errorShowingChatView");
					Logger.logError(errorMsg, e);
					throw new RuntimeException(errorMsg, e);
				}

				
				// The provider's constant keys carry the description, the filled prompt and the
				// action. The intent is fixed to llm-assisted-remediations.
				HashMap<String, Object> data = new HashMap<String, Object>();
				
				data.put(IWCAJavaFunctionProvider.CHAT_MSG_DESC_KEY, promptDescription);
				data.put(IWCAJavaFunctionProvider.CHAT_MSG_ATTR_KEY, prompt);
				data.put(IWCAJavaFunctionProvider.CHAT_MSG_META_ACTION_KEY, actionNameKey);
				data.put(IWCAJavaFunctionProvider.CHAT_MSG_ATTR_INTENT_KEY, "llm-assisted-remediations");

				wcajavaProvider.sendToChat(data);
			}
		});
		
		Logger.logExit(this.getClass().getName(), "executePrompt");
	}
	
	/**
	 * This overload is for flows with no server levels, and it sends empty server texts.
	 */
	protected void sendRefreshIssues(Browser browser, String projectName, String issuesPath, String timeStamp, String applicationType, String sourceJavaText, String targetJavaText) {
		sendRefreshIssues(browser, projectName, issuesPath, timeStamp, applicationType, "", "", sourceJavaText, targetJavaText);
	}
	
	/**
	 * Packs the issues file, a formatted scan time, the project and version labels, and the WCA
	 * entitlement flag into one "issues" message.
	 */
	protected void sendRefreshIssues(Browser browser, String projectName, String issuesPath, String timeStamp, String applicationType, String sourceServerText, String targetServerText,String sourceJavaText, String targetJavaText) {
		JSONObject message = new JSONObject();
		// hh is the hour of am/pm, 1 to 12, so 12:30 in the afternoon shows as "12:30 PM". The
		// time zone is the system default.
		DateTimeFormatter formatter =
				DateTimeFormatter.ofPattern("E, d MMMM yyyy 'at' hh:mm a z")
				.withZone(ZoneId.systemDefault()); 

		// The file is read and encoded before the message is built, so a read failure throws
		// before anything is sent.
		String encodedPayload = encodeJsonPayload(issuesPath);
		boolean wcaProvider = entitlementCheckForWCA4EJ();
		
		message.put("type", "issues");
		// timeStamp must be epoch milliseconds as a decimal string. Anything else makes
		// Long.parseLong throw NumberFormatException.
		message.put("issuestime", formatter.format(Instant.ofEpochMilli(Long.parseLong(timeStamp))));
		message.put("payload", encodedPayload);		
		message.put("projectname", projectName);
		message.put("application_type", applicationType);
		message.put("source_server_text", sourceServerText);		
		message.put("target_server_text", targetServerText);
		message.put("source_java_text", sourceJavaText);		
		message.put("target_java_text", targetJavaText);
		message.put("wcaProvider", wcaProvider);
		sendBrowserEvent(browser, message.toString());
	}
	
	protected void sendRunFixStart(Browser browser) {
		JSONObject message = new JSONObject();

		message.put("type", "fixstart");
		sendBrowserEvent(browser, message.toString());
	}	
	
	protected void sendRunFixEnded(Browser browser) {
		JSONObject message = new JSONObject();

		message.put("type", "fixend");
		sendBrowserEvent(browser, message.toString());
	}		
	
	/**
	 * This uses the same "fixend" type as sendRunFixEnded but adds the status, the message and the
	 * entitlement flag, so the page can offer assisted fixes.
	 */
	protected void sendRunFixEndedWithStatus(Browser browser, String status, String statusMessage) {
		boolean wcaProvider = entitlementCheckForWCA4EJ();
		
		JSONObject message = new JSONObject();

		message.put("type", "fixend");
		message.put("status", status);
		message.put("message", statusMessage);
		message.put("wcaProvider", wcaProvider);
		sendBrowserEvent(browser, message.toString());
	}		
	
	protected void sendScanning(Browser browser) {
		JSONObject message = new JSONObject();

		message.put("type", "scanning");
		sendBrowserEvent(browser, message.toString());
	}	
	
	protected void sendRunBuildStart(Browser browser) {
		JSONObject message = new JSONObject();

		message.put("type", "buildstart");
		sendBrowserEvent(browser, message.toString());
	}	
	
	protected void sendRunBuildEnd(Browser browser) {
		JSONObject message = new JSONObject();

		message.put("type", "buildend");
		sendBrowserEvent(browser, message.toString());
	}	
	
	/**
	 * This shares the "buildend" type with sendRunBuildEnd and adds the status and the message,
	 * but no entitlement flag.
	 */
	protected void sendRunBuildEndWithStatus(Browser browser, String status, String statusMessage) {
		JSONObject message = new JSONObject();

		message.put("type", "buildend");
		message.put("status", status);
		message.put("message", statusMessage);
		sendBrowserEvent(browser, message.toString());
	}	
	
	/**
	 * Delivers the JSON text to the page as a window "message" event whose data is the raw string.
	 * Page code parses it and switches on "type".
	 */
	public void sendBrowserEvent(Browser browser, String message) {
		// escape the message so it stays inside the single-quoted JS string
		String escapedMessage = message.replace("\\", "\\\\").replace("'", "\\'");
		// The script is evaluated later on the UI thread, so this method can be called from any
		// thread. Nothing is queued if the page is not yet listening.
		Display.getDefault().asyncExec(() -> {	    		
			String jsCode = String.format(
					"const customEvent = new Event('message');\n" + 
							"customEvent.data = '%s';\n" + 
							"window.dispatchEvent(customEvent);\n", escapedMessage);	
			browser.evaluate(jsCode);
		});		
	}	 
	
	/**
	 * Returns true only when a provider exists and its plan check with true succeeds. The result
	 * is sent to the page as wcaProvider.
	 */
	protected boolean entitlementCheckForWCA4EJ() {
		boolean wcaProvider = false;
		IWCAJavaFunctionProvider wcajavaProvider = accessController.getWCAJavaProvider();
		if ((wcajavaProvider != null) && wcajavaProvider.isUserPlanAuthorized(true)) {
			wcaProvider = true;
		}
		
		return wcaProvider;
	}
}
