/*
 * Workbench cases for the Modernize and Upgrade views, whose pages are HTML shown in SWT Browser
 * widgets. Each case returns null on success or a failure reason. The cases drive a page by
 * evaluating or executing JavaScript in its browser, wait by polling the text of its root element,
 * and handle dialogs by finding shells whose data is a JFace Dialog. The Modernize cases and the
 * Upgrade case share the shopweb project made by the first case, and each relies on the view state
 * the previous one left, so their order in WorkbenchCases matters. All widget access goes through
 * WorkbenchCases.ui on the display thread.
 */
package com.ibm.ama.dt.tests.bundle;

import static com.ibm.ama.dt.tests.bundle.WorkbenchCases.controls;
import static com.ibm.ama.dt.tests.bundle.WorkbenchCases.openView;
import static com.ibm.ama.dt.tests.bundle.WorkbenchCases.page;
import static com.ibm.ama.dt.tests.bundle.WorkbenchCases.project;
import static com.ibm.ama.dt.tests.bundle.WorkbenchCases.select;
import static com.ibm.ama.dt.tests.bundle.WorkbenchCases.ui;
import static com.ibm.ama.dt.tests.bundle.WorkbenchCases.waitFor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewPart;

import com.ibm.ama.dt.internal.tools.JAMConnector;

/**
 * The cases of the two views' pages, on a Maven web application whose class uses the JAXB API.
 */
class PageCases {

	static final String MODERNIZE = "modernize-app.html";
	static final String UPGRADE = "upgrade-app.html";

	/**
	 * The single class calls JAXBContext, which gives the analyses the JAXB API issue that later
	 * cases wait for.
	 */
	static final String ORDERS = "package shop;\n\nimport javax.xml.bind.JAXBContext;\n\npublic class Orders {\n"
			+ "  public Object context() throws Exception {\n    return JAXBContext.newInstance(Orders.class);\n  }\n}\n";

	/** A Maven web application project; broken, its class does not compile. */
	static IProject mavenApp(String name, boolean broken) throws Exception {
		// Writes a war-packaged pom with compiler source and target 1.8 and a jaxb-api dependency,
		// then the Orders class. The refresh at the end makes the workspace see files written
		// directly to disk.
		IProject project = project(name, null);
		Path dir = Paths.get(project.getLocation().toOSString());
		Files.writeString(dir.resolve("pom.xml"), "<project xmlns=\"http://maven.apache.org/POM/4.0.0\">\n"
				+ "  <modelVersion>4.0.0</modelVersion>\n  <groupId>demo</groupId>\n  <artifactId>" + name + "</artifactId>\n"
				+ "  <version>1.0</version>\n  <packaging>war</packaging>\n  <properties>\n"
				+ "    <maven.compiler.source>1.8</maven.compiler.source>\n    <maven.compiler.target>1.8</maven.compiler.target>\n"
				+ "    <project.build.sourceEncoding>UTF-8</project.build.sourceEncoding>\n  </properties>\n"
				+ "  <dependencies>\n    <dependency>\n      <groupId>javax.xml.bind</groupId>\n"
				+ "      <artifactId>jaxb-api</artifactId>\n      <version>2.3.1</version>\n    </dependency>\n  </dependencies>\n"
				+ "  <build>\n    <finalName>" + name + "</finalName>\n    <plugins>\n      <plugin>\n"
				+ "        <groupId>org.apache.maven.plugins</groupId>\n        <artifactId>maven-war-plugin</artifactId>\n"
				+ "        <version>3.4.0</version>\n"
				+ "        <configuration><failOnMissingWebXml>false</failOnMissingWebXml></configuration>\n"
				+ "      </plugin>\n    </plugins>\n  </build>\n</project>\n");
		Path sources = Files.createDirectories(dir.resolve("src/main/java/shop"));
		// The broken source has no closing brace, so its build fails, which errorPaths relies on.
		Files.writeString(sources.resolve("Orders.java"), broken ? "package shop; class Orders {" : ORDERS);
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		return project;
	}

	static Browser browser(String pageFile) {
		// Searches every shell; the first browser whose URL ends with the page file name is
		// returned, or null while no view shows that page.
		for (Shell shell : Display.getDefault().getShells()) {
			for (Browser browser : controls(shell, Browser.class)) {
				if (browser.getUrl().endsWith(pageFile)) {
					return browser;
				}
			}
		}
		return null;
	}

	/** The value of a JavaScript expression on the page. */
	static Object js(String pageFile, String expression) throws Exception {
		return ui(() -> {
			Browser browser = browser(pageFile);
			// A missing browser gives null rather than an error, so a polling caller just tries
			// again. The expression is wrapped in a return statement because Browser.evaluate runs
			// its script as a function body.
			return browser == null ? null : browser.evaluate("return " + expression + ";");
		});
	}

	static String text(String pageFile) throws Exception {
		// The text of the element with id root, or an empty string before the page has built it.
		Object text = js(pageFile, "document.getElementById('root') ? document.getElementById('root').innerText : ''");
		return text == null ? "" : text.toString();
	}

	/** Call the view's functions from the page, as its buttons do. */
	static void run(String pageFile, String script) throws Exception {
		// Unlike js, this needs the browser to exist already; callers then poll with shows for the
		// outcome.
		ui(() -> browser(pageFile).execute(script));
	}

	static boolean shows(String pageFile, String expected, int seconds) throws Exception {
		// Polls through waitFor every 100 ms, so 60 seconds means at most 600 checks.
		return waitFor(() -> text(pageFile).contains(expected), seconds);
	}

	/** Close the dialogs that are open, giving their titles. */
	static List<String> closeDialogs() throws Exception {
		return ui(() -> {
			List<String> titles = new ArrayList<String>();
			for (Shell shell : Display.getDefault().getShells()) {
				// JFace sets a window as the data of its shell, which is how open dialogs are told
				// apart from other shells.
				if (shell.getData() instanceof Dialog) {
					titles.add(shell.getText());
					((Dialog) shell.getData()).close();
				}
			}
			return titles;
		});
	}

	static boolean dialogShown(String title, int seconds) throws Exception {
		// Titles accumulate across polls because each poll closes what it finds; checking only the
		// latest poll would miss a dialog closed by an earlier one. Any other open dialog is
		// closed along the way.
		List<String> closed = new ArrayList<String>();
		waitFor(() -> {
			closed.addAll(closeDialogs());
			return closed.contains(title);
		}, seconds);
		return closed.contains(title);
	}

	/** Press the button of an open dialog, as the user does. */
	static boolean pressButton(String label, int seconds) throws Exception {
		return waitFor(() -> ui(() -> {
			for (Shell shell : Display.getDefault().getShells()) {
				for (Button button : controls(shell, Button.class)) {
					if (button.getText().equals(label)) {
						// Listeners are notified directly instead of a click being posted, so the
						// button needs no focus or screen position; the first button with a
						// matching label in any shell is used.
						button.notifyListeners(SWT.Selection, new Event());
						return true;
					}
				}
			}
			return false;
		}), seconds);
	}

	/** Strike a key on the display's keyboard, with Ctrl held down when ctrl is true, as in a native dialog. */
	static void strike(boolean ctrl, int keyCode, char character) throws Exception {
		if (ctrl) {
			// SWT.CTRL as the key code presses the modifier itself, so the following key events
			// arrive with Ctrl held down.
			post(SWT.KeyDown, SWT.CTRL, '\0');
		}
		post(SWT.KeyDown, keyCode, character);
		post(SWT.KeyUp, keyCode, character);
		if (ctrl) {
			post(SWT.KeyUp, SWT.CTRL, '\0');
		}
	}

	static void post(int type, int keyCode, char character) throws Exception {
		Event key = new Event();
		key.type = type;
		key.keyCode = keyCode;
		key.character = character;
		// Display.post injects the event at the operating-system level, which reaches native
		// dialogs as well; the 100 ms pause lets each event be handled before the next one.
		Display.getDefault().post(key);
		Thread.sleep(100);
	}

	/** The message of the dialog with the title given, once it is shown, closing it; null when none is. */
	static String dialogMessage(String title, int seconds) throws Exception {
		List<String> message = new ArrayList<String>();
		// Only the first matching dialog is read: the texts of all its labels are collected in
		// order, then it is closed.
		waitFor(() -> ui(() -> {
			for (Shell shell : Display.getDefault().getShells()) {
				if (shell.getData() instanceof Dialog && shell.getText().equals(title)) {
					controls(shell, Label.class).forEach(label -> message.add(label.getText()));
					((Dialog) shell.getData()).close();
					return true;
				}
			}
			return false;
		}), seconds);
		// Multiple labels are joined with newlines, and the result is null when no such dialog
		// appeared in time.
		return message.isEmpty() ? null : String.join("\n", message);
	}

	static String fail(String pageFile, String why) throws Exception {
		// Appending the page's text makes a failure show what the page displayed.
		return why + "; page: " + text(pageFile);
	}

	// ----- Modernize -----

	static IProject shopweb;

	/**
	 * Creates shopweb, which every later Modernize case and the Upgrade case reuse, so this case
	 * must run first. It passes only when the import and licence buttons are enabled while the
	 * scan button stays disabled.
	 */
	static String modernizeOpensOnImportPageLocked() throws Exception {
		shopweb = mavenApp("shopweb", false);
		select(shopweb);
		openView(WorkbenchCases.MODERNIZE_VIEW);
		if (!shows(MODERNIZE, "Import migration plan", 60) || !text(MODERNIZE).contains("not authorized")) {
			return fail(MODERNIZE, "no import page with the unauthorized banner");
		}
		// The import is how a licence arrives: it stays open, the analysis does not.
		return Boolean.TRUE.equals(js(MODERNIZE, "!document.querySelector('[data-action=import]').disabled"
				+ " && !document.querySelector('button[data-action=licence]').disabled"
				+ " && document.querySelector('[data-action=scanprops]').disabled")) ? null : "import locked or analysis open";
	}

	static String modernizeServerAndJavaLists() throws Exception {
		// Calls the page's handleScanProps, then polls until each of the four select lists offers
		// the expected option value.
		run(MODERNIZE, "handleScanProps()");
		boolean lists = waitFor(() -> Boolean.TRUE.equals(js(MODERNIZE,
				"[...document.querySelectorAll('[data-select=targetJava] option')].some(o => o.value === 'java11')"
						+ " && [...document.querySelectorAll('[data-select=sourceServer] option')].some(o => o.value === 'was90')"
						+ " && [...document.querySelectorAll('[data-select=targetServer] option')].some(o => o.value === 'openLiberty')"
						+ " && [...document.querySelectorAll('[data-select=sourceJava] option')].some(o => o.value === 'ibm8')")), 60);
		return lists ? null : fail(MODERNIZE, "no server and Java lists");
	}

	static String modernizeBuildAndAnalyzeThenAddFiles() throws Exception {
		// The source and target choices are passed as the page's own buttons would pass them; the
		// build and analysis get up to 300 seconds before the configuration-files text must
		// appear.
		run(MODERNIZE, "handleBuildAndAnalyzeClickModernize('ibm8', 'ibm8', 'java11', 'java11', 'was90', 'was90', 'openLiberty', 'openLiberty')");
		if (!shows(MODERNIZE, "Configuration files of the migration plan", 300)) {
			return fail(MODERNIZE, "no configuration files");
		}
		run(MODERNIZE, "handleAddFilesToProjectClick(true, true)");
		if (!shows(MODERNIZE, "The JAXB API is not in Java 11 or later", 120)) {
			return fail(MODERNIZE, "no issues");
		}
		Path dir = Paths.get(shopweb.getLocation().toOSString());
		// Passes when the server configuration and the Containerfile exist in the project and the
		// page's issue list names the Orders source.
		return Files.exists(dir.resolve("src/main/liberty/config/server.xml")) && Files.exists(dir.resolve("Containerfile"))
				&& text(MODERNIZE).contains("src/main/java/shop/Orders.java") ? null : fail(MODERNIZE, "files not added");
	}

	static String modernizeReportLinks() throws Exception {
		run(MODERNIZE, "handleViewReportLinkClick('analysis')");
		List<String> titles = new ArrayList<String>();
		// Both editors and views are searched for a title containing AnalysisReport. titles is
		// refilled on each poll, so a failure message shows the last state, followed by at most
		// the last 1500 characters of the plug-in console; a shorter console, such as one of 1200
		// characters, stays whole because the pattern does not match.
		return waitFor(() -> ui(() -> {
			titles.clear();
			for (IEditorReference editor : page().getEditorReferences()) {
				titles.add(editor.getTitle());
			}
			for (org.eclipse.ui.IViewReference view : page().getViewReferences()) {
				titles.add(view.getTitle());
			}
			return titles.stream().anyMatch(t -> t.contains("AnalysisReport"));
		}), 60) ? null : "no report opened: " + titles + WorkbenchCases.consoleText().replaceAll("(?s).*(.{1500})$", "$1");
	}

	static String modernizeFixAllChangesTheApplication() throws Exception {
		run(MODERNIZE, "handleFixAllClick()");
		if (!shows(MODERNIZE, "Fixes applied", 600)) {
			return fail(MODERNIZE, "no fixend");
		}
		// Success is judged from the pom: after handleFixAllClick it must mention the
		// jakarta.xml.bind-api artifact.
		String pom = Files.readString(Paths.get(shopweb.getLocation().toOSString(), "pom.xml"));
		return pom.contains("jakarta.xml.bind-api") ? null : "pom unchanged: " + pom;
	}

	static String modernizeRebuildAndRefresh() throws Exception {
		// The root is emptied first, so shows cannot match the issues heading left over from
		// before the rebuild.
		run(MODERNIZE, "document.getElementById('root').innerHTML = ''; handleRebuildAndRefreshClick()");
		return shows(MODERNIZE, "Issues of shopweb", 300) ? null : fail(MODERNIZE, "no issues after rebuild");
	}

	static String modernizeStartChatOpensTheChatView() throws Exception {
		// The page shows Start chat to a signed-in user only; it calls the view's function.
		run(MODERNIZE, "handleStartChatClick()");
		// Closed once found, so the views opened later take the selection from the Project Explorer.
		return waitFor(() -> ui(() -> {
			IViewPart chat = page().findView("com.ibm.wca.core.views.ChatView");
			if (chat != null) {
				page().hideView(chat);
			}
			return chat != null;
		}), 30) ? null : fail(MODERNIZE, "no chat view");
	}

	static String modernizeUnlicensedImportIsRefused() throws Exception {
		// A plan the tool makes from the scanned application; its path goes to the clipboard.
		Path folder = Files.createTempDirectory("amadtplan");
		// Runs the tool's createMigrationBundle command in process, reading shopweb's folder and
		// writing into the temporary folder; the plan is the first file found there.
		JAMConnector.getInstance().runInProcess("createMigrationBundle", null, null, true, "-a",
				shopweb.getLocation().toOSString(), "-m", folder.toString());
		Path plan;
		try (Stream<Path> files = Files.list(folder)) {
			plan = files.findFirst().get();
		}
		ui(() -> {
			// Clipboard work happens on the display thread, so it is wrapped in ui.
			new Clipboard(Display.getDefault()).setContents(new Object[] { plan.toString() },
					new Transfer[] { TextTransfer.getInstance() });
			return null;
		});
		try {
			run(MODERNIZE, "document.querySelector('[data-action=import]').click()");
			// The application has a report, so replacing it is confirmed first.
			if (!pressButton("Proceed", 60)) {
				return fail(MODERNIZE, "no confirmation");
			}
			// The file dialog: Ctrl+L opens its location field, the path is pasted, Enter opens it.
			Thread.sleep(3000);
			// A key code of 0 makes SWT send only the character; the three-second pause before
			// this gives the native file dialog time to open.
			strike(true, 0, 'l');
			strike(true, 0, 'v');
			strike(false, SWT.CR, '\r');
			String message = dialogMessage("Import migration bundle", 120);
			if (message == null || !message.contains("The migration plan was not imported")
					|| !message.contains("You are not authorized")) {
				// Two Escapes dismiss what may still be open, so later cases do not start behind a
				// native dialog.
				strike(false, SWT.ESC, (char) 27);
				strike(false, SWT.ESC, (char) 27);
				return fail(MODERNIZE, "no refusal: " + message);
			}
			return shows(MODERNIZE, "Import migration plan", 60) && text(MODERNIZE).contains("not authorized") ? null
					: fail(MODERNIZE, "not back on import with the banner");
		} finally {
			// The plan is deleted before its folder, because Files.delete fails on a folder that
			// is not empty.
			Files.delete(plan);
			Files.delete(folder);
		}
	}

	// ----- Upgrade -----

	static String upgradeJavaListsThenAnalyze() throws Exception {
		// Reuses shopweb, so this runs after the Modernize cases; openView recreates the Upgrade
		// view so that it reads the new selection.
		select(shopweb);
		openView(WorkbenchCases.UPGRADE_VIEW);
		boolean lists = waitFor(() -> Boolean.TRUE.equals(js(UPGRADE,
				"[...document.querySelectorAll('[data-select=targetJava] option')].some(o => o.value === 'java11')")), 60);
		if (!lists || !text(UPGRADE).contains("not authorized")) {
			return fail(UPGRADE, "no Java lists with the unauthorized banner");
		}
		run(UPGRADE, "handleAnalyzeClickUpgrade('ibm8', 'ibm8', 'java11', 'java11')");
		return shows(UPGRADE, "The JAXB API is not in Java 11 or later", 300) ? null : fail(UPGRADE, "no issues");
	}

	// ----- Error paths -----

	static String errorPaths() throws Exception {
		// Three setups in turn: nothing selected, a plain project without a pom, and a Maven
		// project whose source does not compile.
		select(null);
		openView(WorkbenchCases.UPGRADE_VIEW);
		if (!shows(UPGRADE, "Select a Maven project", 60)) {
			return fail(UPGRADE, "no welcome page without a project");
		}
		select(project("plain", null));
		openView(WorkbenchCases.MODERNIZE_VIEW);
		// The plain project must be reported in a dialog, and the view must then show its
		// Select-a-Maven-project page.
		if (!dialogShown("Unknown application type", 60) || !shows(MODERNIZE, "Select a Maven project", 30)) {
			return fail(MODERNIZE, "unknown application type not reported");
		}
		select(mavenApp("broken", true));
		openView(WorkbenchCases.MODERNIZE_VIEW);
		// The results of these waits are ignored; they only let the page load and the scan finish
		// before the build is started.
		shows(MODERNIZE, "Import migration plan", 60);
		run(MODERNIZE, "handleScanProps()");
		waitFor(() -> text(MODERNIZE).contains("Analyze broken"), 60);
		run(MODERNIZE, "handleBuildAndAnalyzeClickModernize('ibm8', 'ibm8', 'java11', 'java11', 'was90', 'was90', 'openLiberty', 'openLiberty')");
		// The broken source must make the page report the build-and-analyze error within 300
		// seconds.
		return shows(MODERNIZE, "Error during Build and Analyze operation", 300) ? null : fail(MODERNIZE, "failed build not reported");
	}
}
