/*
 * Hosts a single-page web app inside an SWT Browser and uses it to drive an application
 * modernization workflow for one Eclipse project through jamConnector commands. createPartControl
 * first resolves the root project. It loads the page and, once loading completes, registers named
 * BrowserFunction callbacks that the page's scripts call; setInitialWebview then chooses the
 * welcome, import or issues page. Scan, import, fix, rebuild and add-file actions run as Eclipse
 * Jobs, and their JobChangeListeners chain the next command and send the results back to the page
 * as JSON messages keyed by "type". The fields carry state between these steps: the selected Java
 * and server levels, the current issues report path and time, the runtime dependencies, the config
 * file paths from the migration bundle and each file's status. sendBundleContents must run before
 * the add, replace and compare actions, because it fills migrationBundleDir and configFileState,
 * which those actions read.
 */
package com.ibm.ama.dt.internal.views;

import com.ibm.ama.dt.Messages;
import com.ibm.ama.dt.commons.utils.MavenUtils;
import com.ibm.ama.dt.extension.IWCAJavaFunctionProvider;
import com.ibm.ama.dt.internal.access.AccessController;
import com.ibm.ama.dt.internal.async.JobChangeListener;
import com.ibm.ama.dt.internal.logging.Logger;
import com.ibm.ama.dt.internal.tools.JAMUtilities;
import com.ibm.ama.dt.internal.tools.ProcessCommandRunner;
import com.ibm.ama.dt.internal.utils.ThemeChangeNotifier;
import com.ibm.ama.dt.internal.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Properties;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.m2e.core.MavenPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A workbench view built on CommonView. jamConnector, jobManager, accessController, promptLibModel
 * and the send*, get* and validate* helpers used without a declaration here all come from that
 * superclass chain.
 */
public class ModernizeToLibertyView extends CommonView {

    /**
     * The project the view was opened for. It is only used to find rootProject, and it stays null
     * when initSelectedProject finds nothing, which leads to the welcome page.
     */
    private IProject selectedProject;
    /**
     * Every command, report request and page message in this view targets rootProject. It is the
     * multi-module aggregator when MavenUtils finds one, and otherwise selectedProject itself. It
     * is null only when no project was selected.
     */
    private IProject rootProject;

    // Location of the modernize web app bundle
    private static final String webviewDir = "platform:/plugin/com.ibm.ama.dt/webview-ui/build_modernize/assets/"; //$NON-NLS-1$

    // modernization web app specific
    private static final String APP_MOD_FLOW = "LIBERTY";
	/**
	 * The action name handed to HandleExecutePromptClick for the assisted-fix button. APP_MOD_FLOW
	 * above goes to almost every jamConnector call as "--app-mod-flow", and to the import as
	 * "-fl".
	 */
	private static final String APP_MOD_ASSISTED_FIX_ACTION_NAME = "app-mod-assisted-fix";

    /**
     * Created in createPartControl and disposed in dispose. Every send* helper writes its JSON
     * message to this browser.
     */
    private Browser browser;
    private Composite parentComposite;

    /**
     * Maps the keys "server.xml" and "Containerfile" to absolute paths inside the extracted
     * migration bundle. getMigrationBundleConfigFiles clears it and refills it, leaving out any
     * key whose command returned no output. The key set becomes the file list on the page, and the
     * keys are the file names the page sends back.
     */
    private Properties migrationBundleConfigFiles = new Properties();
    /**
     * The path picked in the last import file dialog, or null when the dialog was canceled.
     */
    private String zipPath;

    // Keep track of our JDK levels
    private String sourceJavaVersion = "ibm8";
    /**
     * The *Version fields are ids passed to the scan, fix and JDK validation commands, and the
     * *DisplayText fields are labels shown on the page. The initial values stand until a scan
     * click or initScanParameters overwrites all eight together.
     */
    private String sourceJavaDisplayText = "";
    private String targetJavaVersion = "ibm8";
    private String targetJavaDisplayText = "";

    /**
     * Source and target server ids and labels. They are replaced in the same places as the Java
     * fields above and read back by the rebuild and refresh actions.
     */
    private String sourceAppServerVersion = "was90";
    private String sourceAppServerDisplayText = "was90";
    private String targetAppServerVersion = "openLiberty";
    private String targetAppServerDisplayText = "openLiberty";

    // Indicate whether or not a version of server.xml exists in the project in case we need to warn the user
    private boolean serverXMLExistsInProject;

    /**
     * The per-file JSON entries from the last sendBundleContents, each with name, hasExistingFile,
     * existingFileIsIdentical and added. sendBundleFileReplaced edits and resends this array, so
     * it must already hold a value when a replace succeeds.
     */
    private JSONArray configFileState;

    /**
     * The workspace path reported by getApplicationWorkspace, plus a separator and
     * "migration_bundle". Stripping this prefix and one more character from a bundle path gives
     * the path inside rootProject where the matching project file lives.
     */
    private String migrationBundleDir;

    /**
     * Null means the dependency list is not known. processMigrationBundleAndUpdateView resets it
     * to null before fetching, and after files are added the code sends the dependency page if it
     * is set and a full issues refresh if it is not.
     */
    private String[] projectRuntimeDependencies;

    /**
     * The analysis report path and its generation time, set when a bundle is processed.
     * setIssuesData and the add-files path send them back to the page. The time string must parse
     * as epoch milliseconds for sendIssuesDataOnly.
     */
    private String currentIssuesPath;
    private String currentIssuesTimeStamp;

    /**
     * The HTML file name given to initializeViewBrowser together with webviewDir.
     */
    private static String tempWorkingFile = "modernize-app.html"; //$NON-NLS-1$

    // Project application type
    private String projectApplicationType = null;

    /**
     * Sets up the view. It resolves the projects, creates the browser and its listeners, and loads
     * the page last. The progress listener has to be attached before initializeViewBrowser starts
     * the load, so that its completed event is not missed.
     */
    @Override
    public void createPartControl(Composite parent) {
        this.parentComposite = parent;
        // Get selected project
        selectedProject = initSelectedProject();
        if (selectedProject != null) {
            // For multi-module projects, operations run against the aggregating root project
            try {
                // Multi-module projects run their operations against the aggregating root. If
                // resolution throws or returns null, the view falls back to the selected project,
                // so rootProject is non-null whenever selectedProject is.
                rootProject = MavenUtils.getMultiModulePomProject(selectedProject);
            } catch (Exception e) {
                Logger.logError(Messages.getMessage("errorResolvingMultiModuleRoot", selectedProject.getName()), e);
            }
            if (rootProject == null) {
                rootProject = selectedProject;
            }
        }

        // Fetched once per view. The same value goes to every scan, rescan and import as
        // "--prompt-lib-model".
        promptLibModel = getPromptLibModel();

        parent.setLayout(new GridLayout());
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The SWT.EDGE style asks SWT for the Edge-based browser widget. The grid data lets the
        // browser fill the whole view.
        browser = new Browser(parent, SWT.EDGE);
        browser.setLayoutData(gridData);
        attachOpenWindowListener(browser, parent);

        // Register for and handle theme changes to ensure view updates with theme
        new ThemeChangeNotifier(browser) {
            protected void handleThemeChange(PropertyChangeEvent event, Browser browser) {
                onThemeChangeUpdateUi(browser);
            }
        };

        // Use the browser's ProgressListener to finish the connection between the HTML and Java, only after the page has loaded
        browser.addProgressListener(new ProgressListener() {

            @Override
            public void changed(ProgressEvent event) {
                // Do nothing
            }

            @Override
            public void completed(ProgressEvent event) {
                // Removing the listener at once means only the first completed load registers the
                // functions and calls setInitialWebview. A later reload fires nothing from here.
                browser.removeProgressListener(this);

                // Each BrowserFunction becomes a global JavaScript function with the given name,
                // and the page calls it by that exact name. Renaming a string here without
                // renaming it in the page leaves that page control with nothing to call.
                new HandleImportMigrationClick(browser, "handleImportMigrationClick");
                new HandleManageLicenseKeyClick(browser, "handleManageLicenseKeyClick");
                new HandleBundleFileClick(browser, "handleFileClick");
				new HandleAddFilesToProjectClick(browser, "handleAddFilesToProjectClick");
                new HandleRunAutoFixesClick(browser, "handleFixAllClick");
                new HandleRebuildAndRefreshClick(browser, "handleRebuildAndRefreshClick");
                new HandleViewReportLinkClick(browser, "handleViewReportLinkClick");
                new HandleExecutePromptClick(browser, "handleAssistedFixBtnClick", APP_MOD_ASSISTED_FIX_ACTION_NAME);
                new HandleScanProjectClick(browser, "handleAnalyzeClickModernize");
                new HandleScanForJavaVersions(browser, "handleScanProps");
                new HandleBuildAndAnalyze(browser, "handleBuildAndAnalyzeClickModernize");

                // These two feed the scan settings form. Picking a source server asks for its
                // source Java levels, and picking a source Java level asks for the allowed target
                // levels.
                new HandleSourceServerLevelChange(browser, "handleSourceServerLevelChange");
                new HandleGetTargetJavaVersions(browser, "handleGetTargetJavaVersions");

				new HandleRefreshIssuesClick(browser, "handleRefreshIssueListClick");
                new HandleFileLinkClick(rootProject, browser, "handleFileLinkClick");
                new HandleLinkClick(browser, "handleLinkClick");
                new HandleReplaceFileClick(browser, "handleReplaceFileClick");
				new HandleCompareFileClick(browser, "handleCompareFileClick");
				new HandleStartChatClick(browser, "handleStartChatClick");

                // The CSS loaded from the bundle and the current theme variables are passed in
                // when the function is created, so the handler starts with the current styling.
                new HandleHTMLSnippet(browser, "handleHTMLSnippet", loadCss(webviewDir), initializeThemeVars());

                // Runs last so that every function above already exists when the first page
                // message arrives and the page responds.
                setInitialWebview();
			}
		});

        initializeViewBrowser(browser, webviewDir, tempWorkingFile);

    }

    /**
	 * Shows the initial webview page depending on the project, its application type,
	 * the user's access and whether an analysis report already exists.
	 */
	public void setInitialWebview() {
		if (rootProject != null) {
			setPartName("Modernize " + rootProject.getName());

			ProcessCommandRunner.ReturnData returnData;

			// Get application type
			returnData = jamConnector.runInProcess("getApplicationType", getJavaHome(rootProject),
					getMavenExec(rootProject), true, "-a", rootProject.getLocation().toString());
			projectApplicationType = returnData.getOutput();
			if (projectApplicationType == null || projectApplicationType.equals("UNKNOWN")) {
				Logger.logError(Messages.getMessage("errorApplicationTypeModernization"), null);
				// If we couldn't determine application type, the project must be invalid.  Tell the user
				// as much.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						Shell shell = Display.getCurrent().getActiveShell();
						MessageDialog dialog = new MessageDialog(shell, Messages.getMessage("unknownApplicationTypeTitle"), null,
								Messages.getMessage("errorApplicationTypeModernizationDialog"), MessageDialog.ERROR,
								new String[] { "OK" }, 0);
						dialog.open();
					}
				});
				sendDisplayWelcomePage();
				return;
			}

			// The validator is captured once and reused in the listeners below for the trial
			// expiry check, so they see the access state from the moment the page was chosen.
			AccessController.AccessValidator accessValidator = accessController.checkAccess();
			if (accessValidator.isAuthorized()) {
				// Clears any earlier warning and trial banner, then shows the scanning state while
				// the report lookup job runs.
				resetUnauthorizedWarning(browser);
				resetTrialExpiration(browser);
				sendScanning(browser);
				// Get and use analysis report for what to do next
				JobChangeListener analysisReportListener = new JobChangeListener() {

					@Override
					public void done(IJobChangeEvent event) {
						// Every listener in this view first deregisters its own job from
						// jobManager by the id set just before the job was scheduled.
						jobManager.deregisterJob(getJobId());

						// Check the output to see if there is a report. If not, show the import page.
						// Otherwise, show the report view
						String existingIssuesFilePath = (String) getOutputData();

						// Get current migration bundle generation time and date
						if (existingIssuesFilePath != null) {
							// The generation time is read synchronously inside the listener,
							// before the scan parameters are fetched, and passed on unchanged to
							// sendRefreshIssues.
							ProcessCommandRunner.ReturnData returnData = jamConnector.runInProcess("getMigrationBundleGenerationDateAndTime", getJavaHome(rootProject),
								getMavenExec(rootProject), true, "-a",
								rootProject.getLocation().toString(), "--app-mod-flow", APP_MOD_FLOW);
							String issuesTime = returnData.getOutput();

							JobChangeListener listener = new JobChangeListener() {
								@Override
								public void done(IJobChangeEvent event) {
									jobManager.deregisterJob(getJobId());
									// Only a result equal to Status.OK_STATUS counts as success. A
									// warning or cancel status leaves the page in its scanning
									// state.
									if (event.getResult().equals(Status.OK_STATUS)) {
										// Init scan parameters to current setup found from getCurrentScanParameters
										initScanParameters(getOutputData().toString());
										sendRefreshIssues(browser, rootProject.getName(), existingIssuesFilePath, issuesTime,
												projectApplicationType, sourceAppServerDisplayText, targetAppServerDisplayText, sourceJavaDisplayText, targetJavaDisplayText);
										checkTrialExpiring(browser, accessValidator);
										// Checks the installed JDKs against the source and target
										// ids that were just loaded.
										validateJDKVersion(browser, rootProject, sourceJavaVersion, targetJavaVersion);
									}
								}
							};
							getCurrentScanParameters(listener);
						}
						else {
							sendDisplayImportPage();
							// Check for trial expiring after the report
							checkTrialExpiring(browser, accessValidator);
						}
						// Each listener detaches itself from its job after handling it.
						event.getJob().removeJobChangeListener(this);
					}

				};
				// Reuses the allowed error code from JAMUtilities so that "no report yet" becomes
				// null output and not an error shown to the user.
				getSpecifiedReport(analysisReportListener, "getAnalysisReport", "JSON", new int[] {JAMUtilities.ALLOWED_ERR_GET_ANALYSIS_REPORT});
			}
			else {
				// Without authorization, the existing report is not checked at all. The page
				// offers import, which can bring in a license, and shows why access was refused.
				sendDisplayImportPage();
				showUnauthorizedWarning(browser, accessValidator);
			}
		}
		else {
			sendDisplayWelcomePage();
        }
    }

    @Override
    public void setFocus() {
        browser.setFocus();
    }

    /**
     * Clears the config file map and disposes the browser only if it is still alive, so a browser
     * already disposed with its parent does not throw. Disposal of the superclass's resources runs
     * last.
     */
    @Override
    public void dispose() {
    	migrationBundleConfigFiles.clear();
    	// Clean up browser resources
        if (browser != null && !browser.isDisposed()) {
            browser.dispose();
        }
        super.dispose();
    }

    /**
     * Must run on the UI thread because it opens a FileDialog on the view's shell. When a ZIP is
     * chosen, the import page switches to its next state and the import job starts. The listener
     * built here re-checks access after the job ends, because the import may have stored a new
     * license.
     */
    private void displayImportDialog() {
        // Process the import
		FileDialog fileDialog = new FileDialog(parentComposite.getShell());
		fileDialog.setText("Select File");
		// Add filter for ZIP archive
		fileDialog.setFilterExtensions(new String[]{"*.zip"});
		// open returns null when the user cancels. The listener below is still created, but it is
		// only attached when a path was chosen.
		zipPath = fileDialog.open();
        JobChangeListener importBundleListener = new JobChangeListener() {
            @Override
            public void done(IJobChangeEvent event) {
                jobManager.deregisterJob(getJobId());
                // Check if we can import (need proper authorization)
                AccessController.AccessValidator accessValidator = accessController.checkAccess();
                // A successful import with authorization processes the bundle. A successful import
                // without authorization, for example when a license could not be stored, goes back
                // to the import page with the unauthorized warning.
                if (event.getResult().equals(Status.OK_STATUS)) {
                    if (accessValidator.isAuthorized()) {
                        resetUnauthorizedWarning(browser);
                        resetTrialExpiration(browser);
                        // Imported data and were allowed to do so, so process it and update the view
						processMigrationBundleAndUpdateView();
						// Check for trial expiring after the report
						checkTrialExpiring(browser, accessValidator);
					}
					else {
						sendDisplayImportPage();
						showUnauthorizedWarning(browser, accessValidator);
					}
				}
				else {
					// The failure text comes from the Status.warning message that
					// importMigrationBundle returned, such as the expired-license or not-valid
					// message.
					String errorMessage = event.getResult().getMessage();
					sendDisplayImportPage();
					if (!accessValidator.isAuthorized()) {
						showUnauthorizedWarning(browser, accessController.checkAccess());
					}
					Utils.displayError("Import migration bundle", errorMessage);
				}
				event.getJob().removeJobChangeListener(this);
			}
		};
		// If archive is null just ignore the operation here
		if (zipPath != null) {
			sendDisplayImportNext();
			importMigrationBundle(zipPath, importBundleListener);
		}

	}

	/**
	 * Runs a chain of steps. First it fetches the library dependencies, then the analysis report,
	 * then the report's generation time synchronously. Then it either lists the bundle config
	 * files (for non-JAR applications) or refreshes the issues (for JAR), and finally validates
	 * the JDK. projectApplicationType must be set beforehand, because it is dereferenced without a
	 * null check.
	 */
	private void processMigrationBundleAndUpdateView() {
		// Get the runtime dependencies, then the analysis report
		JobChangeListener dependenciesListener = new JobChangeListener() {
			@Override
			public void done(IJobChangeEvent event) {
				jobManager.deregisterJob(getJobId());
				// A null output leaves projectRuntimeDependencies at the null set below, which
				// later sends the add-files flow to a full issues refresh.
				if (getOutputData() != null) {
					String[] dependencies = ((String[]) getOutputData());
					if (dependencies != null) {
						projectRuntimeDependencies = dependencies;
					}
				}
				JobChangeListener analysisReportListener = new JobChangeListener() {
					@Override
					public void done(IJobChangeEvent event) {
						jobManager.deregisterJob(getJobId());
						String issuesPath = (String) getOutputData();
						if (issuesPath != null) {
							// Stores the path and time, so the add-files step and setIssuesData
							// can resend them later without another report request.
							currentIssuesPath = issuesPath;

							ProcessCommandRunner.ReturnData returnData = jamConnector.runInProcess("getMigrationBundleGenerationDateAndTime", getJavaHome(rootProject),
									getMavenExec(rootProject), true, "-a", rootProject.getLocation().toString(), "--app-mod-flow", APP_MOD_FLOW);
							currentIssuesTimeStamp = returnData.getOutput();
							// JAR applications skip the config file page and go straight to the
							// issues view. Other types first review the server.xml and
							// Containerfile from the bundle.
							if (!projectApplicationType.equals("JAR")) {
								sendBundleContents();
							}
							else {
								sendRefreshIssues(browser, rootProject.getName(), currentIssuesPath, currentIssuesTimeStamp, projectApplicationType,
										sourceAppServerDisplayText, targetAppServerDisplayText, sourceJavaDisplayText, targetJavaDisplayText);
							}
							// Check JDK version matches with the source and target we scanned against
							validateJDKVersion(browser, rootProject, sourceJavaVersion, targetJavaVersion);
						}
						else {
							sendDisplayImportPage();
							// No report path after a scan or import means the bundle could not be
							// read. The user returns to the import page and gets an error dialog.
							Utils.displayError("Process migration plan", "Invalid migration plan", "Could not process migration plan, see console for details");
						}
						event.getJob().removeJobChangeListener(this);
					}
				};
				getSpecifiedReport(analysisReportListener, "getAnalysisReport", "JSON");

				event.getJob().removeJobChangeListener(this);
			}
		};
		// Cleared before fetching, so a dependency list from an earlier bundle never survives into
		// this one.
		projectRuntimeDependencies = null;
		getAllLibDependencies(dependenciesListener);
    }

    /**
     * Refills the map with two synchronous commands. An empty map is possible if neither command
     * prints a path, and then the page gets an empty file list.
     */
    private void getMigrationBundleConfigFiles() {
    	migrationBundleConfigFiles.clear();
		ProcessCommandRunner.ReturnData returnData = jamConnector.runInProcess("getServerConfig", getJavaHome(rootProject),
				getMavenExec(rootProject), true, "-a", rootProject.getLocation().toString(), "--app-mod-flow", APP_MOD_FLOW);
		String serverXMLPath = returnData.getOutput();
		if (serverXMLPath != null) {
			migrationBundleConfigFiles.put("server.xml", serverXMLPath);
		}

		returnData = jamConnector.runInProcess("getContainerFile", getJavaHome(rootProject),
				getMavenExec(rootProject), true, "-a", rootProject.getLocation().toString(), "--app-mod-flow", APP_MOD_FLOW);
		String containerFilePath = returnData.getOutput();
		if (containerFilePath != null) {
			migrationBundleConfigFiles.put("Containerfile", containerFilePath);
		}
	}

    /**
     * Schedules a Job that imports the migration bundle ZIP and decides whether to store the
     * license it carries. The decision compares the current access state with the license in the
     * plan. The listener receives OK only for an accepted import; every refusal returns a warning
     * status carrying the message to show.
     */
    private void importMigrationBundle(String migrationBundleLocation, JobChangeListener listener) {
		String msg = Messages.getMessage("importMigrationPlan");
		Job job = new Job(msg) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// A job canceled before it starts returns at once, without running any command.
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				monitor.beginTask(msg, 100);

				// Check for an existing license
				AccessController.AccessValidator accessValidator = accessController.checkAccess();
				AccessController.AccessState accessState = accessValidator.getAccessState();

				String existingLicense = null;
				if (accessState == AccessController.AccessState.AUTHORIZED) {
					existingLicense = "PERMANENT";
				}
				else if (accessState == AccessController.AccessState.TRIAL_AUTHORIZED) {
					existingLicense = "TRIAL";
				}
				else if (accessState == AccessController.AccessState.TRIAL_EXPIRED || accessState == AccessController.AccessState.UNAUTHORIZED) {
					existingLicense = "NONE";
				}

				// The return codes we're allowed with changes depending on the state
				int[] allowedReturnCodes = new int[] {1, 2, 3, 4};
				if (existingLicense.equals("NONE")) {
					allowedReturnCodes = null;
				}

				// Issue the import migration plan command
				ProcessCommandRunner.ReturnData returnData = jamConnector.runInProcess("importMigrationPlan", getJavaHome(rootProject),
						getMavenExec(rootProject), true, allowedReturnCodes, false, "-a", rootProject.getLocation().toString(), "-m", migrationBundleLocation,
						"-fl", APP_MOD_FLOW, "--prompt-lib-model", promptLibModel, "--existing-license", existingLicense);
				String output = returnData.getOutput();
				int returnCode = returnData.getReturnCode();

				// Example: an existing TRIAL with a plan trial valid until 500 and a prior
				// expiration of 400 stores the new license. A plan trial valid until 300 stores
				// nothing, but the import still succeeds.
				if (returnCode == 0) {
					// Selectively update license data based on what we found.  Write the license data
					// based on these cases:
					// 1) We have no valid license, so the imported one updates state
					// 2) We're a valid trial and finding a permanent license will update state
					// 3) We're a valid trial and finding a trial license with a longer duration will update state
					boolean storeLicense = false;

					if (existingLicense.equals("NONE")) {
						storeLicense = true;
					}
					else if (existingLicense.equals("TRIAL")) {
						// Read the license data from the imported migration plan
						AccessController.License migrationPlanLicense = accessController.readLicenseData(output);

						if (migrationPlanLicense != null) {
							if (migrationPlanLicense.getType().equals("PERMANENT")) {
								// Always update to permanent license
								storeLicense = true;
							}
							else {
								long migrationPlanLicenseExpiration = migrationPlanLicense.getValidUntil();
								long priorLicenseExpiration = accessValidator.getTrialExpiration();

								if (migrationPlanLicenseExpiration > priorLicenseExpiration) {
									// Only update to new trial license if it is for a longer duration
									storeLicense = true;
								}
							}
						}
					}

					if (storeLicense) {
						// If secure storage refuses the license, the import ends as a warning, and
						// the listener then shows the import page and the error.
						if (!accessController.storeLicense(output)) {
							return Status.warning(Messages.getMessage("unableToStoreDataInSecureStorage"));
						}
					}
				}
				else if (returnCode == 3) {
					// Migration plan has expired license, can't store anything
					return Status.warning(Messages.getMessage("migrationPlanLicenseExpired") + "\n\n" + Messages.getMessage("notAuthorizedToUseAMADT"));
				}
				else if (returnCode == 1 || returnCode == 2 || returnCode == 4) {
					// Migration plan was not authorized for use; only fail when there was no license
					// before importing the report
					if (existingLicense.equals("NONE")) {
						return Status.warning(Messages.getMessage("migrationPlanNotImported") + "\n\n" + Messages.getMessage("notAuthorizedToUseAMADT"));
					}
				}
				else if (returnCode == 20) {
					return Status.warning(Messages.getMessage("migrationPlanNotValid"));
				}
				else {
					return Status.warning(Messages.getMessage("failedToImportMigrationPlan"));
				}

				// Refresh the scan parameters from the imported plan
				initScanParameters();
				return Status.OK_STATUS;
			}
		};
		// The order matters: the id is generated, set on the listener, registered and attached
		// before scheduling, so the listener already knows its id and is in place when done fires.
		String jobId = jobManager.generateJobId(msg);
		listener.setJobId(jobId);
		jobManager.registerJob(jobId, job);
		job.addJobChangeListener(listener);
		job.schedule();
	}

	/**
	 * Gets the list of valid target servers.
	 */
	private void getTargetAppServers(JobChangeListener listener) {
		// The listener's output is expected to be a JSON array string; HandleScanForJavaVersions
		// parses it with new JSONArray.
		JAMUtilities.getTargetAppServers(jamConnector, listener, getJavaHome(rootProject), getMavenExec(rootProject), rootProject);
	}

	/**
	 * Gets the list of valid source servers to scan a project against.
	 */
	private void getSourceAppServers(JobChangeListener listener) {
		JAMUtilities.getSourceAppServers(jamConnector, listener, getJavaHome(rootProject), getMavenExec(rootProject), rootProject);
	}

	/**
	 * Gets the current source and target Java and server levels as JSON.
	 */
	private void getCurrentScanParameters(JobChangeListener listener) {
		// The output is a JSON object with sourceJava, targetJava, sourceAppServer and
		// targetAppServer entries, each holding "id" and "displayText", as the initScanParameters
		// methods read it.
		JAMUtilities.getCurrentScanParameters(jamConnector, listener, getJavaHome(rootProject), getMavenExec(rootProject), rootProject, APP_MOD_FLOW);
	}

	/**
	 * Gets all the lib dependencies associated with the project.
	 */
	private void getAllLibDependencies(JobChangeListener listener) {
		// The output is read as a String array of dependencies by
		// processMigrationBundleAndUpdateView.
		JAMUtilities.getAllLibDependencies(jamConnector, listener, rootProject, getJavaHome(rootProject), getMavenExec(rootProject), APP_MOD_FLOW);
	}

	/**
	 * Without allowed error codes, a failed report lookup is not filtered out. This is the form
	 * used after a scan, when a report is expected.
	 */
	private void getSpecifiedReport(JobChangeListener listener, String reportAPICall, String reportFormat) {
		JAMUtilities.getSpecifiedReport(jamConnector, listener, getJavaHome(rootProject), getMavenExec(rootProject), rootProject, reportAPICall, reportFormat, APP_MOD_FLOW);
	}

	/**
	 * Overloaded method which specifies allowed errors that will not propagate up to the user
	 */
	private void getSpecifiedReport(JobChangeListener listener, String reportAPICall, String reportFormat, int [] allowedErrorCodes) {
		JAMUtilities.getSpecifiedReport(jamConnector, listener, getJavaHome(rootProject), getMavenExec(rootProject),
				rootProject, reportAPICall, reportFormat, APP_MOD_FLOW, allowedErrorCodes);
	}

	/**
	 * Sends only the issue data, using the stored report path, time and labels, for the add-files
	 * path that also sends the dependency list.
	 */
	private void setIssuesData() {
		// Refresh the UI with valid issue data
		sendIssuesDataOnly(currentIssuesPath, currentIssuesTimeStamp, projectApplicationType, sourceAppServerDisplayText, targetAppServerDisplayText, sourceJavaDisplayText, targetJavaDisplayText);
	}

	/** Init the Java and server source and target versions from the current scan parameters */
	private void initScanParameters() {
		JobChangeListener scanParametersListener = new JobChangeListener() {
			@Override
			public void done(IJobChangeEvent event) {
				jobManager.deregisterJob(getJobId());
				if (event.getResult().equals(Status.OK_STATUS)) {
					JSONObject scanParametersJSON = new JSONObject(getOutputData().toString());
					JSONObject sourceJavaJSON = scanParametersJSON.getJSONObject("sourceJava");
					sourceJavaVersion = sourceJavaJSON.getString("id");
					sourceJavaDisplayText = sourceJavaJSON.getString("displayText");
					JSONObject targetJavaJSON = scanParametersJSON.getJSONObject("targetJava");
					targetJavaVersion = targetJavaJSON.getString("id");
					targetJavaDisplayText = targetJavaJSON.getString("displayText");

					JSONObject sourceAppServerJSON = scanParametersJSON.getJSONObject("sourceAppServer");
					sourceAppServerVersion = sourceAppServerJSON.getString("id");
					sourceAppServerDisplayText = sourceAppServerJSON.getString("displayText");
					JSONObject targetAppServerJSON = scanParametersJSON.getJSONObject("targetAppServer");
					targetAppServerVersion = targetAppServerJSON.getString("id");
					targetAppServerDisplayText = targetAppServerJSON.getString("displayText");
				}
			}
		};
		getCurrentScanParameters(scanParametersListener);
	}

	/** Init the Java and server source and target versions from provided json */
	private void initScanParameters(String scanOutputFromJAM) {
		JSONObject scanParametersJSON = new JSONObject(scanOutputFromJAM);
		JSONObject sourceJavaJSON = scanParametersJSON.getJSONObject("sourceJava");
		sourceJavaVersion = sourceJavaJSON.getString("id");
		sourceJavaDisplayText = sourceJavaJSON.getString("displayText");
		JSONObject targetJavaJSON = scanParametersJSON.getJSONObject("targetJava");
		targetJavaVersion = targetJavaJSON.getString("id");
		targetJavaDisplayText = targetJavaJSON.getString("displayText");

		JSONObject sourceAppServerJSON = scanParametersJSON.getJSONObject("sourceAppServer");
		sourceAppServerVersion = sourceAppServerJSON.getString("id");
		sourceAppServerDisplayText = sourceAppServerJSON.getString("displayText");
		JSONObject targetAppServerJSON = scanParametersJSON.getJSONObject("targetAppServer");
		targetAppServerVersion = targetAppServerJSON.getString("id");
		targetAppServerDisplayText = targetAppServerJSON.getString("displayText");
	}

    /**
     * Schedules a Job that copies the chosen bundle files into the project with the "-f" option,
     * then refreshes each copy in the workspace. Requires sendBundleContents to have filled
     * migrationBundleDir and the map entry for each file requested. A failed copy sends an error
     * message to the page and ends the job with a warning.
     */
    private void addBundleFilesToProject(JobChangeListener listener, boolean addServerXML, boolean addContainerFile) {
        String msg = Messages.getMessage("addingMigrationFilesToProject") + "..";
		Job job = new Job(msg) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
                }

                monitor.beginTask(msg, 100);

				ProcessCommandRunner.ReturnData returnData;

				// server.xml is copied before the Containerfile. If the server.xml copy fails, the
				// job returns before the Containerfile is touched.
				if (addServerXML) {
					returnData = jamConnector.runInProcess("addServerConfig", getJavaHome(rootProject),
						getMavenExec(rootProject), true, "-a", rootProject.getLocation().toString(), "-f", "--app-mod-flow", APP_MOD_FLOW);

                    // Null output is taken to mean the copy failed. The page shows its error
                    // message and the listener sees a warning and not OK.
                    if (returnData.getOutput() == null) {
                        sendMigrationBundleError("Configuration files could not be added to project.  See Console for details.");
                        return Status.warning("Configuration files could not be added to project.");
                    }

					// Cancel is checked only between the two copies. Once the Containerfile step
					// starts, the job runs through to the refresh.
					if (monitor.isCanceled()) {
                        monitor.done();
                        return Status.CANCEL_STATUS;
                    }
				}

				if (addContainerFile) {
					returnData = jamConnector.runInProcess("addContainerFile", getJavaHome(rootProject),
						getMavenExec(rootProject), true, "-a", rootProject.getLocation().toString(), "-f", "--app-mod-flow", APP_MOD_FLOW);

					if (returnData.getOutput() == null) {
						sendMigrationBundleError("Configuration files could not be added to project.  See Console for details.");
						return Status.warning("Configuration files could not be added to project.");
					}
				}

				// The file was written outside the workspace API, so the resource has to be
				// refreshed or Eclipse keeps treating it as missing or out of date. Example: with
				// migrationBundleDir "/ws/migration_bundle" and a bundle path
				// "/ws/migration_bundle/config/server.xml", the project file is
				// "config/server.xml".
				if (addServerXML) {
					// Refresh the project copy
					String serverXMLPath = migrationBundleConfigFiles.getProperty("server.xml");
					//Reverse engineer file in project from map contents
					IFile serverXML = rootProject.getFile(serverXMLPath.substring(migrationBundleDir.length() + 1));
					try {
						// DEPTH_ZERO refreshes only this one file. A refresh failure is logged and
						// does not change the job's OK result.
						serverXML.refreshLocal(IResource.DEPTH_ZERO, null);
					} catch (CoreException e) {
						Logger.logError(Messages.getMessage("errorRefreshingServerXmlFile"), e);
					}
				}

				if (addContainerFile) {
					// Refresh the project copy
					String containerfilePath = migrationBundleConfigFiles.getProperty("Containerfile");
					//Reverse engineer file in project from map contents
					IFile containerFile = rootProject.getFile(containerfilePath.substring(migrationBundleDir.length() + 1));
					try {
						containerFile.refreshLocal(IResource.DEPTH_ZERO, null);
					} catch (CoreException e) {
						Logger.logError(Messages.getMessage("errorRefreshingContainerFile"), e);
					}
				}

                monitor.done();

                return Status.OK_STATUS;
            }
        };
        String jobId = jobManager.generateJobId(msg);
		listener.setJobId(jobId);
        jobManager.registerJob(jobId, job);
        job.addJobChangeListener(listener);
        job.schedule();

	}

	/// Messages to webview
	private void sendRunAddFilesStart() {
		// Send event to disable add config button
		JSONObject message = new JSONObject();
		message.put("type", "addstart");
		sendBrowserEvent(browser, message.toString());
    }

	private void sendRunAddFilesEnded() {
		// Send event to enable add config button
		JSONObject message = new JSONObject();
		message.put("type", "addend");
		sendBrowserEvent(browser, message.toString());
	}

	/**
	 * Carries the lists of source and target servers for the scan settings form. Both arrays are
	 * sent in one message, only after both lookups have succeeded.
	 */
	private void sendDisplayPreAppScanProps(JSONArray sourceServers, JSONArray targetServers) {
		JSONObject message = new JSONObject();
		message.put("type", "pre_app_scan_props");
		message.put("sourceservers", sourceServers);
		message.put("targetservers", targetServers);
		sendBrowserEvent(browser, message.toString());
	}

	/**
	 * Sends the source Java levels for the server just picked on the form.
	 */
	private void sendJavaSourceVersions(JSONArray sourceVersions) {
		JSONObject message = new JSONObject();
		message.put("type", "pre_app_scan_props_jsource");
		message.put("sourceversions", sourceVersions);
		sendBrowserEvent(browser, message.toString());
	}

	/**
	 * Sends the allowed target Java levels for the source level just picked.
	 */
	private void sendJavaTargetVersions(JSONArray targetVersions) {
		JSONObject message = new JSONObject();
		message.put("type", "pre_app_scan_props_jtarget");
		message.put("targetversions", targetVersions);
		sendBrowserEvent(browser, message.toString());
	}

	/**
	 * Reports a failed scan, build or report lookup back to the scan settings form.
	 */
	private void sendAnalyzeError(String errorMessage) {
		JSONObject message = new JSONObject();
		message.put("type", "pre_app_scan_props_error");
		message.put("error", errorMessage);
		sendBrowserEvent(browser, message.toString());
	}

	/**
	 * Needs rootProject to be non-null, so it is only used after the welcome-page checks in
	 * setInitialWebview.
	 */
	private void sendDisplayImportPage() {
		JSONObject message = new JSONObject();
		message.put("type", "import");
		message.put("projectname", rootProject.getName());
		sendBrowserEvent(browser, message.toString());
	}

	/**
	 * Moves the import page to its next state. It is sent before an import job starts and before
	 * the server list lookups for a new scan.
	 */
	private void sendDisplayImportNext() {
		JSONObject message = new JSONObject();
		message.put("type", "import_next");
		message.put("projectname", rootProject.getName());
		sendBrowserEvent(browser, message.toString());
	}

    /**
     * The only page message that does not read rootProject, which is why it serves the no-project
     * case.
     */
    private void sendDisplayWelcomePage() {
        JSONObject message = new JSONObject();
        message.put("type", "welcome");
        sendBrowserEvent(browser, message.toString());
    }

    private void sendRunNoBundleScanStart() {
        // Send event to disable scan buttons
        JSONObject message = new JSONObject();
        message.put("type", "nobundle_scanstart");
        sendBrowserEvent(browser, message.toString());
    }

    /**
     *
     * @param errorMessage Throws up a toast on the UI to let the user know there was a migration bundle issue
     */
    private void sendMigrationBundleError(String errorMessage) {
        JSONObject message = new JSONObject();
        message.put("type", "migration_bundle_error");
        message.put("error", errorMessage);
        sendBrowserEvent(browser, message.toString());
	}

	/**
	 * Sent as true while the existing-report check runs and as false when it ends, so the import
	 * button cannot start a second check in between.
	 */
	private void toggleImportDisabled(boolean disabled) {
        // Toggle disabled state of the import button
        JSONObject message = new JSONObject();
        message.put("type", "buttonState");
        message.put("buttonType", "import");
        message.put("disabled", disabled);
        sendBrowserEvent(browser, message.toString());
    }

    /**
     *
     * @param issuesPath Path to the existing migration bundle issue report
     * @param applicationType Application type, "EAR", "WAR" or "JAR". Used to disable or enable certain controls
     */
    private void sendIssuesDataOnly(String issuesPath, String timeStamp, String applicationType, String sourceServerText, String targetServerText, String sourceJavaText, String targetJavaText) {
        JSONObject message = new JSONObject();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("E, d MMMM yyyy 'at' hh:mm a z").withZone(ZoneId.systemDefault());
        String encodedPayload = encodeJsonPayload(issuesPath);
        message.put("type", "issues_data_only");
        message.put("issuestime", formatter.format(Instant.ofEpochMilli(Long.parseLong(timeStamp))));
        message.put("payload", encodedPayload);
        message.put("projectname", rootProject.getName());
		message.put("application_type", applicationType);
		message.put("source_server_text", sourceServerText);
		message.put("target_server_text", targetServerText);
		message.put("source_java_text", sourceJavaText);
		message.put("target_java_text", targetJavaText);
		sendBrowserEvent(browser, message.toString());
    }

    /**
     * Sends the project's runtime dependencies to the webview.
     */
    private void sendDisplayDependencies(String[] dependencies) {
		JSONObject metadataMessage = new JSONObject();
		boolean wcaProvider = false;

		IWCAJavaFunctionProvider wcajavaProvider = accessController.getWCAJavaProvider();
		if (wcajavaProvider != null) {
			if (wcajavaProvider.isUserPlanAuthorized(true)) {
				wcaProvider = true;
			}
		}

		metadataMessage.put("type", "dependencies");
		metadataMessage.put("dependencies", dependencies);
		metadataMessage.put("wcaProvider", wcaProvider);
		sendBrowserEvent(browser, metadataMessage.toString());
	}

	/**
	 * Builds the file review message. It refills the config file map and asks for the application
	 * workspace to derive migrationBundleDir. Then it maps each bundle file to its project
	 * counterpart and records whether that counterpart exists and matches byte for byte. The
	 * result is kept in configFileState and sent to the page as a "files" message.
	 */
	private void sendBundleContents() {
        JSONObject metadataMessage = new JSONObject();
        JSONArray configFiles = new JSONArray();
        // The returned bundle map will indicate what files JAM has handled
        getMigrationBundleConfigFiles();
		// Calculate extra path information needed to compare via the extract location of the migration bundle
		// and what we saw in it and files in the folder
		ProcessCommandRunner.ReturnData returnData = jamConnector.runInProcess("getApplicationWorkspace", getJavaHome(rootProject),
			getMavenExec(rootProject), true, "-a", rootProject.getLocation().toString(), "--app-mod-flow", APP_MOD_FLOW);
		// When the command prints nothing, the null output becomes the text "null" here. The
		// prefix length used by the substring calls is then that of this string.
		migrationBundleDir = returnData.getOutput() + File.separator + "migration_bundle";

        // Reset before the loop and set again only when a project server.xml exists. The add-files
        // handler reads it to decide whether to warn about leaving the project without a
        // server.xml.
        serverXMLExistsInProject = false;

        // Process the properties so we can immediately send this information to the webview
        for (String file : migrationBundleConfigFiles.stringPropertyNames().toArray(String[]::new)) {
            JSONObject configFile = new JSONObject();
            configFile.put("name", file);

            String configFilePath = migrationBundleConfigFiles.getProperty(file);
            //Reverse engineer file in project from map contents
            IFile configFileInProject = rootProject.getFile(configFilePath.substring(migrationBundleDir.length() + 1));
            boolean fileExists = configFileInProject.exists();
            configFile.put("hasExistingFile", configFileInProject.exists());

            // If we have files, compare files and get indicator for whether they are the same
            boolean identical = false;
            if (fileExists) {
                if (file.equals("server.xml")) {
                    serverXMLExistsInProject = true;
                }

                try {
                    // Files.mismatch returns -1 only when both files have the same bytes. An I/O
                    // error while comparing leaves identical false, so the page treats the files
                    // as different.
                    if (Files.mismatch(Path.of(configFilePath), Path.of(configFileInProject.getLocation().toOSString())) == -1L) {
                        identical = true;
                    }
                }
                catch (IOException ignore) {
                }
            }
            configFile.put("existingFileIsIdentical", identical);

            // Every file starts as not added. Only a successful replace through
            // sendBundleFileReplaced flips it to true.
            configFile.put("added", false);

            configFiles.put(configFile);
        }

        // Save for the replace event
        configFileState = configFiles;
        metadataMessage.put("type", "files");
        metadataMessage.put("bundlefiles", configFileState);

        sendBrowserEvent(browser, metadataMessage.toString());
	}

	/**
	 * Marks the first entry whose name matches as added and resends the full list. An unknown name
	 * resends the list unchanged, and a configFileState that was never set throws.
	 */
	private void sendBundleFileReplaced(String fileName) {
		JSONObject metadataMessage = new JSONObject();

		// Update the file entry from our last sendBundleContents
		for (int i = 0; i < configFileState.length(); i++) {
			JSONObject jsonObject = configFileState.getJSONObject(i);
			if (jsonObject.getString("name").equals(fileName)) {
				jsonObject.put("added", true);
				configFileState.put(i, jsonObject);
				break;
			}
		}

		metadataMessage.put("type", "files");
		metadataMessage.put("bundlefiles", configFileState);

		sendBrowserEvent(browser, metadataMessage.toString());
	}

    /**
     * The page's continue action on the file review step. It takes two booleans for copying
     * server.xml and the Containerfile, then moves on to the issues view.
     */
    private class HandleAddFilesToProjectClick extends BrowserFunction {

        public HandleAddFilesToProjectClick(Browser browser, String name) {
            super(browser, name);
        }

        @Override
        public Object function(Object[] arguments) {
			// The work is posted to the UI thread because this handler may open a confirm dialog.
			// The arguments array is read inside the runnable, after function has returned.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					boolean addServerXML = (boolean) arguments[0];
					boolean addContainerFile = (boolean) arguments[1];

					// Warn if the project would be left without a server.xml
					boolean okToProceed = true;
					// Warns only when server.xml is not being added and the last
					// sendBundleContents found none in the project. Declining the dialog sends
					// nothing and leaves the page on the file step.
					if (!addServerXML && !serverXMLExistsInProject) {
						Shell shell = Display.getCurrent().getActiveShell();
						okToProceed = MessageDialog.openConfirm(shell, Messages.getMessage("serverXMLWarningTitle"), Messages.getMessage("serverXMLWarning"));
					}
					if (okToProceed) {
					sendRunAddFilesStart();
					// With at least one file chosen, a copy job runs first. With none, the view
					// goes straight to the issues view below, with no job.
					if (addServerXML || addContainerFile) {
						JobChangeListener listener = new JobChangeListener() {
							@Override
							public void done(IJobChangeEvent event) {
								jobManager.deregisterJob(getJobId());

								// The page update is posted back to the UI thread. On success it
								// shows the issues and the dependency list when dependencies are
								// known, and a full issues refresh otherwise. On failure, only the
								// add button is re-enabled.
								Display.getDefault().asyncExec(new Runnable() {
									@Override
									public void run() {
										if (event.getResult().equals(Status.OK_STATUS)) {
											if (projectRuntimeDependencies != null) {
												setIssuesData();
												sendDisplayDependencies(projectRuntimeDependencies);
											}
											else {
												sendRefreshIssues(browser, rootProject.getName(), currentIssuesPath, currentIssuesTimeStamp, projectApplicationType,
														sourceAppServerDisplayText, targetAppServerDisplayText, sourceJavaDisplayText, targetJavaDisplayText);
											}
										}
										else {
                                        sendRunAddFilesEnded();
                                    }
									}
								});

								event.getJob().removeJobChangeListener(this);
							}
						};
						addBundleFilesToProject(listener, addServerXML, addContainerFile);
					}
					else {
							if (projectRuntimeDependencies != null) {
								setIssuesData();
								sendDisplayDependencies(projectRuntimeDependencies);
							}
							else {
								sendRefreshIssues(browser, rootProject.getName(), currentIssuesPath, currentIssuesTimeStamp, projectApplicationType,
										sourceAppServerDisplayText, targetAppServerDisplayText, sourceJavaDisplayText, targetJavaDisplayText);
							}
						}
					}
				}
			});

            return null;
        }

    }

    /**
     * Opens a bundle config file in a read-only text editor. The page sends the file's key in the
     * config map ("server.xml" or "Containerfile"), not a path.
     */
    private class HandleBundleFileClick extends BrowserFunction {

        public HandleBundleFileClick(Browser browser, String name) {
            super(browser, name);
        }

        @Override
        public Object function(Object[] arguments) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					String selectedBundlePath = (String) arguments[0];
					File selectedFile = new File(migrationBundleConfigFiles.getProperty(selectedBundlePath));

					try (InputStream stream = new FileInputStream(selectedFile)) {

						// The stream is wrapped in StreamStorage and StreamInput so the file can
						// open in an editor as non-workspace content.
						IStorage storage = new StreamStorage(stream, selectedFile.getName());

						IStorageEditorInput input = new StreamInput(storage);
						IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
						// Opens with the platform default text editor id. Any failure, including
						// no active window or page, is logged with the file name and nothing else
						// happens.
						page.openEditor(input, "org.eclipse.ui.DefaultTextEditor");
					} catch (Exception e) {
						Logger.logError(Messages.getMessage("errorLoadingBundle", selectedFile.getName()), e);
					}
				}
			});

			return null;
        }

    }

    /**
     * The import button. It checks for an existing analysis report first and asks before an import
     * replaces it; the file dialog opens only when there is no report or the user proceeds.
     */
    private class HandleImportMigrationClick extends BrowserFunction {

        HandleImportMigrationClick(Browser browser, String name) {
            super(browser, name);
        }

        @Override
        public Object function(Object[] arguments) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					// Check for an existing analysis report before importing
					JobChangeListener listener = new JobChangeListener() {
						@Override
						public void done(IJobChangeEvent event) {
							// The button is re-enabled as soon as the check ends, whether a report
							// was found or not.
							toggleImportDisabled(false);
							jobManager.deregisterJob(getJobId());
							if (getOutputData() != null) {
								// If we have any output, we already have a report, so ask if we want to replace it
								Display.getDefault().asyncExec(new Runnable() {
									@Override
									public void run() {
										Shell shell = Display.getCurrent().getActiveShell();
										// The JFace dialog returns the index of the pressed
										// button. With the labels Cancel and Proceed, only index 1
										// opens the file dialog; Cancel or closing the dialog does
										// nothing.
										MessageDialog dialog = new MessageDialog(shell, Messages.getMessage("existingAnalysisReportTitle"), null,
												Messages.getMessage("existingAnalysisReport"), MessageDialog.CONFIRM,
												new String[]{"Cancel", "Proceed"}, 0);
										if (dialog.open() == 1) {
											displayImportDialog();
										}
									}
								});
							} else {
								Display.getDefault().asyncExec(new Runnable() {
									@Override
									public void run() {
										displayImportDialog();
									}
								});
							}

						}
					};

					toggleImportDisabled(true);
					getSpecifiedReport(listener, "getAnalysisReport", "JSON", new int[] {JAMUtilities.ALLOWED_ERR_GET_ANALYSIS_REPORT});
				}
			});
			return null;
		}
    }

    /**
     * Opens the license preference page by its id, synchronously inside the browser callback. Any
     * failure to create or open the dialog is logged. The call returns the page's own arguments
     * array.
     */
    private class HandleManageLicenseKeyClick extends BrowserFunction {

        HandleManageLicenseKeyClick(Browser browser, String name) {
            super(browser, name);
        }

        @Override
        public Object function(Object[] arguments) {
            try {
				Shell shell = Display.getCurrent().getActiveShell();
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(shell,
						"com.ibm.ama.dt.preferences.license", null, null);
				dialog.open();
			}
			catch (Exception e) {
                String errorMsg = Messages.getMessage("errorOpeningSecPreferences");
                Logger.logError(errorMsg, e);
            }
            return arguments;
        }
    }

    /**
     * The build-then-scan button. It takes eight strings in this order: source Java id and label,
     * target Java id and label, source server id and label, target server id and label. The
     * project is built first, scanned only if the build job returns OK, and the new bundle is then
     * processed.
     */
    private class HandleBuildAndAnalyze extends BrowserFunction {

        public HandleBuildAndAnalyze(Browser browser, String name) {
            super(browser, name);
		}

		@Override
		public Object function(Object[] arguments) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					String selectedJavaSource = (String) arguments[0];
					String selectedJavaSourceText = (String) arguments[1];
					String selectedJavaTarget = (String) arguments[2];
					String selectedJavaTargetText = (String) arguments[3];
					String selectedServerSource = (String) arguments[4];
					String selectedServerSourceText = (String) arguments[5];
					String selectedServerTarget = (String) arguments[6];
					String selectedServerTargetText = (String) arguments[7];
                    JobChangeListener projectBuildListener = new JobChangeListener() {
                        @Override
                        public void done(IJobChangeEvent event) {
                            jobManager.deregisterJob(getJobId());
                            if (event.getResult().equals(Status.OK_STATUS)) {
                                JobChangeListener projectScanListener = new JobChangeListener() {
                                    @Override
                                    public void done(IJobChangeEvent event) {
                                        jobManager.deregisterJob(getJobId());
                                        if (event.getResult().equals(Status.OK_STATUS)) {
                                            processMigrationBundleAndUpdateView();
                                        }
                                        else {
                                            sendAnalyzeError("Error during Build and Analyze operation. See console for details.");
                                        }
                                        event.getJob().removeJobChangeListener(this);
                                    }
                                };
                                // The ids come from the captured arguments, which match the fields
                                // set below, so the scan uses exactly what the user picked.
                                scanProject(projectScanListener, selectedJavaSource, selectedJavaTarget, selectedServerSource, selectedServerTarget);
                            }
                            else {
                                sendAnalyzeError("Error during Build and Analyze operation. See console for details.");
                            }
                            event.getJob().removeJobChangeListener(this);
                        }
                    };
                    // The fields are updated before the build starts, and even if the build or
                    // scan fails. Later rebuild, fix and refresh actions therefore use these
                    // choices.
                    sourceJavaVersion = selectedJavaSource;
                    sourceJavaDisplayText = selectedJavaSourceText;
                    targetJavaVersion = selectedJavaTarget;
                    targetJavaDisplayText = selectedJavaTargetText;
                    sourceAppServerVersion = selectedServerSource;
                    sourceAppServerDisplayText = selectedServerSourceText;
                    targetAppServerVersion = selectedServerTarget;
                    targetAppServerDisplayText = selectedServerTargetText;
                    runJAMBuild(projectBuildListener, rootProject);
                }
            });
            return null;
        }
    }

    /**
     * Asks for the target Java levels allowed for the source level in arguments[0] and sends them
     * to the form. A null output sends nothing, so the form keeps its earlier list.
     */
    private class HandleGetTargetJavaVersions extends BrowserFunction {

        public HandleGetTargetJavaVersions(Browser browser, String name) {
            super(browser, name);
        }

        @Override
        public Object function(Object[] arguments) {
            String selectedJavaSource = (String) arguments[0];
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    JobChangeListener listener = new JobChangeListener() {
                        @Override
                        public void done(IJobChangeEvent event) {
                            jobManager.deregisterJob(getJobId());
                            if (getOutputData() != null) {
                                JSONArray targetJavaLevelsJSONArray = new JSONArray(getOutputData().toString());
                                sendJavaTargetVersions(targetJavaLevelsJSONArray);
                            }
                        }
                    };
                    // Passes the flow constant as well, which the source-level lookup below does
                    // not take.
                    getTargetJavaLevels(listener, rootProject, selectedJavaSource, APP_MOD_FLOW);
                }
            });
            return null;
        }
    }

    /**
     * Asks for the source Java levels that fit the source server id in arguments[0]. As above,
     * null output leaves the form's list unchanged.
     */
    private class HandleSourceServerLevelChange extends BrowserFunction {

        public HandleSourceServerLevelChange(Browser browser, String name) {
            super(browser, name);
        }

        @Override
        public Object function(Object[] arguments) {
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    String selectedServerSource = (String) arguments[0];
                    JobChangeListener listener = new JobChangeListener() {
                        @Override
                        public void done(IJobChangeEvent event) {
                            jobManager.deregisterJob(getJobId());
                            if (getOutputData() != null) {
                                JSONArray sourceJavaLevelsJSONArray = new JSONArray(getOutputData().toString());
                                sendJavaSourceVersions(sourceJavaLevelsJSONArray);
                            }
                        }
                    };
                    getSourceJavaLevels(listener, rootProject, selectedServerSource);
                }
            });
            return null;
        }
    }

    /**
     * Gets the source and target app servers to scan against and sends them to the webview.
     */
    private class HandleScanForJavaVersions extends BrowserFunction {

        /**
         * The server lookups run in a chain, and the form appears only after both succeed. If
         * either lookup returns nothing, the page goes back to import and an error dialog is
         * shown.
         */
        public HandleScanForJavaVersions(Browser browser, String name) {
            super(browser, name);
        }

        @Override
        public Object function(Object[] arguments) {
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {

                    JobChangeListener sourceServersListener = new JobChangeListener() {

                        @Override
                        public void done(IJobChangeEvent event) {
                            jobManager.deregisterJob(getJobId());
                            if (getOutputData() != null) {
                                JSONArray sourceServersJSONArray = new JSONArray(getOutputData().toString());
                                JobChangeListener targetServersListener = new JobChangeListener() {

                                    @Override
                                    public void done(IJobChangeEvent event) {
                                        jobManager.deregisterJob(getJobId());
                                        if (getOutputData() != null) {
                                            JSONArray targetServersJSONArray = new JSONArray(getOutputData().toString());
                                            sendDisplayPreAppScanProps(sourceServersJSONArray, targetServersJSONArray);
                                        }
                                        else {
                                            sendDisplayImportPage();
                                            Utils.displayError("Analyze error", "Error encountered looking target server information", "Could not determine required information, see Console for details");
                                        }
                                        event.getJob().removeJobChangeListener(this);
                                    }
                                };
                                getTargetAppServers(targetServersListener);
                            }
                            else {
                                sendDisplayImportPage();
                                Utils.displayError("Analyze error", "Error encountered looking for source server information", "Could not determine required information, see Console for details");
                            }
                            event.getJob().removeJobChangeListener(this);
                        }
                    };
                    // Sends "import_next" before the lookups start, so the page moves on while the
                    // jobs run.
                    sendDisplayImportNext();
                    getSourceAppServers(sourceServersListener);
                }
            });
            return null;
        }
    }

    /**
     * Wraps JAMUtilities.scanProject with the root project, its JDK and Maven, the flow constant
     * and promptLibModel. All callers pass level ids, not display labels.
     */
    private void scanProject(JobChangeListener listener, String javaSourceLevel, String javaTargetLevel, String serverSourceLevel, String serverTargetLevel) {
        JAMUtilities.scanProject(jamConnector, listener, getJavaHome(rootProject), getMavenExec(rootProject), javaSourceLevel, javaTargetLevel, serverSourceLevel, serverTargetLevel,
                rootProject, APP_MOD_FLOW, promptLibModel);
    }

    /**
     * The scan button. It takes the same eight-string layout as HandleBuildAndAnalyze, but scans
     * the current build output without building first.
     */
    private class HandleScanProjectClick extends BrowserFunction {

		public HandleScanProjectClick(Browser browser, String name) {
			super(browser, name);
		}

		@Override
		public Object function(Object[] arguments) {

			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					String selectedJavaSource = (String) arguments[0];
					String selectedJavaSourceText = (String) arguments[1];
					String selectedJavaTarget = (String) arguments[2];
					String selectedJavaTargetText = (String) arguments[3];
					String selectedServerSource = (String) arguments[4];
					String selectedServerSourceText = (String) arguments[5];
					String selectedServerTarget = (String) arguments[6];
					String selectedServerTargetText = (String) arguments[7];

                    JobChangeListener projectScanListener = new JobChangeListener() {

                        @Override
                        public void done(IJobChangeEvent event) {
                            jobManager.deregisterJob(getJobId());
                            if (event.getResult().equals(Status.OK_STATUS)) {
                                processMigrationBundleAndUpdateView();
                            }
                            else {
                                sendAnalyzeError("Error during Analyze operation. See console for details.");
                            }
                            event.getJob().removeJobChangeListener(this);
                        }
                    };

                    // Stored before the scan runs so that processMigrationBundleAndUpdateView, the
                    // fixes and later refreshes use the new choices.
                    sourceJavaVersion = selectedJavaSource;
                    sourceJavaDisplayText = selectedJavaSourceText;
                    targetJavaVersion = selectedJavaTarget;
                    targetJavaDisplayText = selectedJavaTargetText;
                    sourceAppServerVersion = selectedServerSource;
                    sourceAppServerDisplayText = selectedServerSourceText;
                    targetAppServerVersion = selectedServerTarget;
                    targetAppServerDisplayText = selectedServerTargetText;
                    scanProject(projectScanListener, selectedJavaSource, selectedJavaTarget, selectedServerSource, selectedServerTarget);

				}
			});
			return null;
		}

    }

    /**
     * The fix-all button. It schedules a Job that applies all recipes with the target JDK and then
     * updates the Maven configuration of the root and each module. Each outcome reports back to
     * the page through sendRunFixEnded or sendRunFixEndedWithStatus.
     */
    private class HandleRunAutoFixesClick extends BrowserFunction {
        public HandleRunAutoFixesClick(Browser browser, String name) {
            super(browser, name);
        }

		@Override
		public Object function(Object[] arguments) {
			JobChangeListener listener = new JobChangeListener() {
				@Override
				public void done(IJobChangeEvent event) {
					jobManager.deregisterJob(getJobId());
					event.getJob().removeJobChangeListener(this);
				}
			};

            String msg = Messages.getMessage("runningAllFixes") + "..";
            Job job = new Job(msg) {

                @Override
                protected IStatus run(IProgressMonitor monitor) {
                    if (monitor.isCanceled()) {
                        sendRunFixEnded(browser);
                        return Status.CANCEL_STATUS;
                    }
                    monitor.beginTask(msg, 100);

                    // The JDK is chosen from the stored source and target ids. When no matching
                    // JDK is found, no recipes run, the page's fix state ends and an error dialog
                    // is queued.
                    String targetJava = getTargetJavaHome(rootProject, sourceJavaVersion, targetJavaVersion);
                    if (targetJava == null) {
                        monitor.done();
                        sendRunFixEnded(browser);
                        // Show error dialog
                        Display.getDefault().asyncExec(new Runnable() {
                            @Override
                            public void run() {
                                Shell shell = Display.getCurrent().getActiveShell();
                                // Backslashes are removed from the message text before it is
                                // shown.
                                String msg = Messages.getMessage("noJDKFoundError").replace("\\", "");
                                MessageDialog dialog = new MessageDialog(shell, Messages.getMessage("errorRunRecipesTitle"), null, msg, MessageDialog.ERROR, new String[] { "OK" }, 0);
                                dialog.open();
                            }
                        });
                        return Status.warning("Error occurred running recipes");
                    }

                    // Unlike the other commands, this one runs with the target JDK's home and not
                    // getJavaHome. Null output is handled as a recipe failure.
                    ProcessCommandRunner.ReturnData returnData = jamConnector.runInProcess("runAllRecipes", targetJava, getMavenExec(rootProject), true,
                            "-a", rootProject.getLocation().toString(), "--app-mod-flow", APP_MOD_FLOW);
                    if (returnData.getOutput() == null) {
                        monitor.done();
                        sendRunFixEnded(browser);
						Display.getDefault().asyncExec(new Runnable() {
							@Override
							public void run() {
								Shell shell = Display.getCurrent().getActiveShell();
								MessageDialog dialog = new MessageDialog(shell, Messages.getMessage("errorRunRecipesTitle"), null,
										Messages.getMessage("errorRunRecipesMessage"), MessageDialog.ERROR, new String[] { "OK" }, 0);
								dialog.open();
							}
						});
                        return Status.warning("Error occurred running recipes");
                    }

                    // Recipes count for 80 of the 100 work units; the Maven update below takes the
                    // rest.
                    monitor.worked(80);

                    if (monitor.isCanceled()) {
                        monitor.done();
                        sendRunFixEnded(browser);
                        return Status.CANCEL_STATUS;
                    }

                    Logger.logInfo(Messages.getMessage("mavenProjectConfigUpdateRunning"));
                    try {
                        // Update the Maven configuration to ensure the latest pom changes are applied to the project
                        MavenPlugin.getProjectConfigurationManager().updateProjectConfiguration(rootProject, null);
                        List<IProject> modules = MavenUtils.getModuleProjectsFromMultiModuleRoot(rootProject);
                        for (IProject module : modules) {
                            MavenPlugin.getProjectConfigurationManager().updateProjectConfiguration(module, null);
                        }
                    } catch (Exception e) {
                        // Any failure here ends the job with a warning carrying the same message
                        // that was logged, and ends the page's Fix all.
                        monitor.done();
                        String errorMsg = Messages.getMessage("mavenProjectConfigUpdateFailed", "");
                        Logger.logError(errorMsg, e);
                        sendRunFixEndedWithStatus(browser, "error", errorMsg);
                        return Status.warning(errorMsg);
                    }
                    Logger.logInfo(Messages.getMessage("mavenProjectConfigUpdateComplete"));
                    monitor.done();
                    // Send message to change message frame to show it was successful
                    sendRunFixEndedWithStatus(browser, "success", "Fixes applied. Rebuild to refresh and verify");
                    return Status.OK_STATUS;
                }
            };

            String jobId = jobManager.generateJobId(msg);
			listener.setJobId(jobId);
            jobManager.registerJob(jobId, job);
            job.addJobChangeListener(listener);
            job.schedule();
            return null;

        }
    }

    /**
     * The rebuild button. It schedules a Job that builds the project, finds the built binary and
     * rescans it with "--refresh" using the stored levels. If the job returns OK, the listener
     * fetches the report and refreshes the issue list. Each failure ends the page's build state
     * and returns a warning.
     */
    private class HandleRebuildAndRefreshClick extends BrowserFunction {
        public HandleRebuildAndRefreshClick(Browser browser, String name) {
            super(browser, name);
        }

		@Override
		public Object function(Object[] arguments) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {

					String msg = Messages.getMessage("buildingRefreshingIssues") + "..";
					Job job = new Job(msg) {

						@Override
						protected IStatus run(IProgressMonitor monitor) {
							if (monitor.isCanceled()) {
								sendRunBuildEnd(browser);
								return Status.CANCEL_STATUS;
							}
							// The build runs "clean package" with tests skipped. Null output means
							// the build failed, and an error dialog is queued.
							monitor.beginTask(msg, 100);

							// Rebuild the application
                        ProcessCommandRunner.ReturnData returnData = jamConnector.runInProcess("runBuild", getJavaHome(rootProject),
                                getMavenExec(rootProject), true, "-a", rootProject.getLocation().toString(),
                                "-b", "clean", "package", "-Dmaven.test.skip");
                        String runBuildOutput = returnData.getOutput();

                        if (monitor.isCanceled()) {
							monitor.done();
							sendRunBuildEnd(browser);
							return Status.CANCEL_STATUS;
						}

                        if (runBuildOutput == null) {
                            sendRunBuildEnd(browser);
                            // Open a dialog outlining the failure
                            Display.getDefault().asyncExec(new Runnable() {
                                @Override
                                public void run() {
                                    MessageDialog.openError(Display.getCurrent().getActiveShell(),
                                            Messages.getMessage("buildFailedDialogTitle"), Messages.getMessage("buildFailedDialogMessage"));
                                }
                            });
                            return Status.warning("Application build failed.");
                        }

                        // The work is split as 33 units for the build, 67 for locating the binary
                        // and 100 at the end. No progress is shown during the scan itself.
                        monitor.worked(33);

                        returnData = jamConnector.runInProcess("getApplicationBinaryLocation", getJavaHome(rootProject),
                                getMavenExec(rootProject), true, "-a", rootProject.getLocation().toString());
                        String selectedProjectBinaryLocation = returnData.getOutput();
                        // A missing location, or a path that does not exist on disk, ends the job
                        // before scanning and sends an error status to the page.
                        if (selectedProjectBinaryLocation == null || !new File(selectedProjectBinaryLocation).exists()) {
                            sendRunBuildEndWithStatus(browser, "error", "No application found. See Console for details.");
                        return Status.warning("No application found.");
					}

							if (monitor.isCanceled()) {
								monitor.done();
                            sendRunBuildEnd(browser);
							return Status.CANCEL_STATUS;
						}
						
						monitor.worked(67);
						
						// The rescan uses the stored ids, so it repeats the last scan or import
						// setup; a failure here queues the analysis-failed dialog.
						returnData = jamConnector.runInProcess("scanApplication", getJavaHome(rootProject),
                                getMavenExec(rootProject), false, "-a",
                                rootProject.getLocation().toString(), "-b", selectedProjectBinaryLocation, 
                                "--source-app-server", sourceAppServerVersion, "--source-java-version", sourceJavaVersion, 
                                "--target-app-server", targetAppServerVersion, "--target-java-version", targetJavaVersion, 
                                "--app-mod-flow", APP_MOD_FLOW, "--refresh", "--prompt-lib-model", promptLibModel);
						String scanOutput = returnData.getOutput();

                            if (scanOutput == null) {
								sendRunBuildEnd(browser);
								Display.getDefault().asyncExec(new Runnable() {
									@Override
									public void run() {
										MessageDialog.openError(Display.getCurrent().getActiveShell(),
										Messages.getMessage("analysisFailedDialogTitle"), Messages.getMessage("analysisFailedDialogMessage"));
									}
							});
								return Status.warning("Application scan failed. Check the Console for output.");
						}

						monitor.done();
						return Status.OK_STATUS;
					}

	            };

					JobChangeListener listener = new JobChangeListener() {

						@Override
						public void done(IJobChangeEvent event) {
                        jobManager.deregisterJob(getJobId());
							// A non-OK rebuild result only detaches the listener here; the job has
							// already updated the page before returning.
							if (event.getResult().equals(Status.OK_STATUS)) {
                            JobChangeListener getReportListener = new JobChangeListener() {
                                @Override
                                public void done(IJobChangeEvent event) {
                                    jobManager.deregisterJob(getJobId());
                                    if (event.getResult().equals(Status.OK_STATUS)) {
                                        ProcessCommandRunner.ReturnData issueTimeReturnData = jamConnector.runInProcess("getMigrationBundleGenerationDateAndTime", getJavaHome(rootProject),
                                                getMavenExec(rootProject), true, "-a", rootProject.getLocation().toString(), "--app-mod-flow", APP_MOD_FLOW);
                                        String issuesTime = issueTimeReturnData.getOutput();
                                        // The report path and a fresh generation time are sent
                                        // with the stored labels, and the JDK check is repeated
                                        // against the ids used for the scan.
                                        sendRefreshIssues(browser, rootProject.getName(), (String) getOutputData(), issuesTime, projectApplicationType,
                                                sourceAppServerDisplayText, targetAppServerDisplayText, sourceJavaDisplayText, targetJavaDisplayText);
													// Check JDK version matches with the source and target we scanned against
													validateJDKVersion(browser, rootProject, sourceJavaVersion, targetJavaVersion);
												}
												event.getJob().removeJobChangeListener(this);
											}
                            };
							getSpecifiedReport(getReportListener, "getAnalysisReport", "JSON");
						}

                        event.getJob().removeJobChangeListener(this);
						
						}
					};

					String jobId = jobManager.generateJobId(msg);
					listener.setJobId(jobId);
                jobManager.registerJob(jobId, job);
                job.addJobChangeListener(listener);
					job.schedule();

            }});
			return null;
		}
    }

	/**
	 * The refresh button. It rescans with the stored levels without building first, then reloads
	 * the report and redraws the issue list.
	 */
	private class HandleRefreshIssuesClick extends BrowserFunction {
		public HandleRefreshIssuesClick(Browser browser, String name) {
			super(browser, name);
		}

		@Override
		public Object function(Object[] arguments) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {

					// Puts the page into its build state. The scan listener ends it before looking
					// at the result.
					sendRunBuildStart(browser);

					JobChangeListener refreshListener = new JobChangeListener() {

						@Override
						public void done(IJobChangeEvent event) {
							jobManager.deregisterJob(getJobId());
							sendRunBuildEnd(browser);
							if (event.getResult().equals(Status.OK_STATUS)) {
								JobChangeListener getReportListener = new JobChangeListener() {
									@Override
									public void done(IJobChangeEvent event) {
										jobManager.deregisterJob(getJobId());
										if (event.getResult().equals(Status.OK_STATUS)) {
											ProcessCommandRunner.ReturnData issueTimeReturnData = jamConnector.runInProcess("getMigrationBundleGenerationDateAndTime", getJavaHome(rootProject),
													getMavenExec(rootProject), true, "-a", rootProject.getLocation().toString(), "--app-mod-flow", APP_MOD_FLOW);
											String issuesTime = issueTimeReturnData.getOutput();
											sendRefreshIssues(browser, rootProject.getName(), (String) getOutputData(), issuesTime, projectApplicationType,
													sourceAppServerDisplayText, targetAppServerDisplayText, sourceJavaDisplayText, targetJavaDisplayText);
											// Check JDK version matches with the source and target we scanned against
											validateJDKVersion(browser, rootProject, sourceJavaVersion, targetJavaVersion);

								}
								else {
									// The scan succeeded, but the report could not be fetched, so
									// the error goes to the scan form message.
									sendAnalyzeError("Error during Analyze operation. See console for details.");
								}

								event.getJob().removeJobChangeListener(this);
								}
								};
								getSpecifiedReport(getReportListener, "getAnalysisReport", "JSON");
							}
							else {
								Display.getDefault().asyncExec(new Runnable() {
									@Override
									public void run() {
										MessageDialog.openError(Display.getCurrent().getActiveShell(),
												Messages.getMessage("analysisFailedDialogTitle"), Messages.getMessage("analysisFailedDialogMessage"));
									}
								});
								sendRunBuildEnd(browser);
							}
							event.getJob().removeJobChangeListener(this);

						}
					};

					scanProject(refreshListener, sourceJavaVersion, targetJavaVersion, sourceAppServerVersion, targetAppServerVersion);

				}});
			return null;
		}
	}

    /**
     * Opens one of three HTML reports in a workbench browser. arguments[0] picks it: "analysis",
     * "inventory" or "technology". Any other value schedules nothing.
     */
    private class HandleViewReportLinkClick extends BrowserFunction {
        public HandleViewReportLinkClick(Browser browser, String name) {
            super(browser, name);
        }

        @Override
        public Object function(Object[] arguments) {

            JobChangeListener getReportListener = new JobChangeListener() {
                @Override
                public void done(IJobChangeEvent event) {
                    jobManager.deregisterJob(getJobId());
                    if (event.getResult().equals(Status.OK_STATUS)) {
                        String reportPath = (String) getOutputData();

                        // The report path is turned into a file URI, so the workbench browser
                        // opens the local HTML file directly.
                        URI fullReportPath = new File(reportPath).toURI();

                        Display.getDefault().asyncExec(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The IWebBrowser is created through the workbench browser
                                    // support with "View Report" as its id. Any failure to create
                                    // or open it is logged with the URI.
                                    IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport().createBrowser("View Report");
                                    browser.openURL(fullReportPath.toURL());
                                } catch (Exception e) {
                                    Logger.logError(Messages.getMessage("errorOpeningReportLink", fullReportPath), e);
                                }
                            }
                        });
                    }
                    event.getJob().removeJobChangeListener(this);
                }
            };

            String selectedLinkType = (String) arguments[0];
            switch (selectedLinkType) {
            case "analysis":
                getSpecifiedReport(getReportListener, "getAnalysisReport", "HTML");
                break;
            case "inventory":
                getSpecifiedReport(getReportListener, "getInventoryReport", "HTML");
                break;
            case "technology":
                getSpecifiedReport(getReportListener, "getTechnologyReport", "HTML");
                break;
            }
            return null;
        }
    }

    /// Functions that process requests from webview

    private class HandleReplaceFileClick extends BrowserFunction {
        public HandleReplaceFileClick(Browser browser, String name) {
            super(browser, name);
        }

        @Override
        public Object function(Object[] arguments) {
            String fileName = (String) arguments[0];
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    JobChangeListener listener = new JobChangeListener() {

                        @Override
                        public void done(IJobChangeEvent event) {
                            jobManager.deregisterJob(getJobId());

                            // Only a successful copy marks the entry added. A failed copy has
                            // already sent its error message from the job.
                            if (event.getResult().equals(Status.OK_STATUS)) {
                                sendBundleFileReplaced(fileName);
                            }
                        }
                    };
                    // Replace the requested file; confirm first when it is server.xml
                    if (fileName.equals("server.xml")) {
                        Shell shell = Display.getCurrent().getActiveShell();
                        boolean okToReplace = MessageDialog.openConfirm(shell, Messages.getMessage("replaceServerXMLTitle"), Messages.getMessage("replaceServerXMLDialogMessage"));

                        if (okToReplace) {
                            addBundleFilesToProject(listener, true, false);
                        }
                    }
                    else if (fileName.equals("Containerfile")) {
                        addBundleFilesToProject(listener, false, true);
                    }
                }
            });
            return null;
        }
    }

    /**
     * Opens a read-only side-by-side compare, with the project file on the left and the bundle
     * file on the right. Both paths come from the config map and migrationBundleDir, so
     * sendBundleContents must have run first. Work is posted to the UI thread. If either file is
     * missing, a not-found error naming that path is shown and no editor opens.
     */
    private void openFileCompare(String fileName) {
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                String savedBundlePath = migrationBundleConfigFiles.getProperty(fileName);
                if (!new File(savedBundlePath).exists()) {
                    Display.getDefault().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            Utils.displayError(Messages.getMessage("fileCompareFileNotFoundTitle"), Messages.getMessage("fileCompareFileNotFoundMessage", savedBundlePath));
                        }
                    });
                    return;
                }

                // Reverse engineer file in project from map contents
                IFile projectFile = rootProject.getFile(savedBundlePath.substring(migrationBundleDir.length() + 1));
                String projectFilePath = projectFile.getLocation().toOSString();

                if (!projectFile.exists()) {
                    Display.getDefault().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            Utils.displayError(Messages.getMessage("fileCompareFileNotFoundTitle"), Messages.getMessage("fileCompareFileNotFoundMessage", projectFilePath));
                        }
                    });
                    return;
                }

                // Both sides are read-only, so the compare editor only shows differences and
                // writes nothing back.
                CompareConfiguration compareConfig = new CompareConfiguration();
                compareConfig.setLeftEditable(false);
                compareConfig.setLeftLabel("Existing project " + fileName);
                compareConfig.setRightEditable(false);
                compareConfig.setRightLabel("New migration plan " + fileName);

				CompareEditorInput input = new CompareEditorInput(compareConfig) {
					@Override
					protected Object prepareInput(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						ComparableFile left = null;
						try {
							left = new ComparableFile("project", Files.readString(Paths.get(projectFilePath)));
						} catch (IOException e) {
							Logger.logError(Messages.getMessage("errorReadingFile", projectFilePath), e);
							// Wrap the exception as required by prepareInput
							IOException ex = new IOException("Could not read file: " + e.getMessage());
							throw new InvocationTargetException(ex);
						}

						ComparableFile right = null;
						try {
							right = new ComparableFile("bundle", Files.readString(Paths.get(savedBundlePath)));
						} catch (IOException e) {
							Logger.logError(Messages.getMessage("errorReadingFile", savedBundlePath), e);
							// Wrap the exception as required by prepareInput
							IOException ex = new IOException("Could not read file: " + e.getMessage());
							throw new InvocationTargetException(ex);
						}

						// A DiffNode with no ancestor makes a two-way compare of the two string
						// snapshots.
						return new DiffNode(left, right);
					}
				};
				input.setTitle("Comparing: " + fileName);

				CompareUI.openCompareEditor(input);
			}
		});
	}

	/**
	 * Passes the name from the page straight to openFileCompare, which expects "server.xml" or
	 * "Containerfile" because it looks the name up in the config map.
	 */
	private class HandleCompareFileClick extends BrowserFunction {
		public HandleCompareFileClick(Browser browser, String name) {
			super(browser, name);
		}

		@Override
		public Object function(Object[] arguments) {
			String fileName = (String) arguments[0];
			openFileCompare(fileName);
			return null;
		}
	}

    class StreamStorage implements IStorage {

        /**
         * The stream belongs to whoever created it. getContents returns this same stream object on
         * every call and never reopens the file.
         */
        private InputStream input;
        private String displayName;

        StreamStorage(InputStream input, String displayName) {
            this.input = input;
            this.displayName = displayName;
        }

        @Override
        public InputStream getContents() throws CoreException {
            return input;
        }

        @Override
        public IPath getFullPath() {
            // There is no workspace path because the content does not come from a workspace
            // resource.
            return null;
        }

        @Override
        public Object getAdapter(Class adapter) {
            return null;
        }

        @Override
        public String getName() {
            return displayName;
        }

        @Override
        public boolean isReadOnly() {
            // Read-only, so the editor opened on this storage does not offer to save changes.
            return true;
        }
    }

    // StreamInput is the input object given to an IDE editor that contains a
    // StreamStorage

    class StreamInput implements IStorageEditorInput {

        /**
         * The storage supplies both the editor's name and its tooltip.
         */
        private IStorage storage;

        StreamInput(IStorage storage) {
            this.storage = storage;
        }

        @Override
        public boolean exists() {
            // Reports true so the workbench treats the input as openable even though no workspace
            // resource backs it.
            return true;
        }

        @Override
        public ImageDescriptor getImageDescriptor() {
            return null;
        }

        @Override
        public String getName() {
            return storage.getName();
        }

        @Override
        public IPersistableElement getPersistable() {
            // With no persistable element, the editor is not restored when the workbench restarts.
            return null;
        }

        @Override
        public IStorage getStorage() {
            return storage;
        }

        @Override
        public String getToolTipText() {
            return storage.getName();
        }

        @Override
        public Object getAdapter(Class adapter) {
            return null;
        }
	}

	// Util functions

	/**
	 * This class is used to hold two versions of a file for use in the compare dialog.
	 */
	class ComparableFile implements IStreamContentAccessor, ITypedElement {
		/**
		 * The full text of one side of the compare, read from disk when the compare editor
		 * prepared its input.
		 */
		private String contents;
		private String name;

		ComparableFile(String name, String contents) {
			this.name = name;
			this.contents = contents;
		}

		@Override
		public InputStream getContents() throws CoreException {
			// Each call returns a new stream over the same text, encoded with the platform default
			// charset.
			return new ByteArrayInputStream(contents.getBytes());
		}

		@Override
		public String getName() {
			return name;
		}

		public String getString() {
			return contents;
		}

		@Override
		public String getType() {
			// The compare framework uses this type string to pick a content viewer, so "txt" shows
			// both sides as plain text.
			return "txt";
		}

		@Override
		public Image getImage() {
			return null; // no icon for text files
		}
	}


}
