/*
 * Drives an Eclipse view that shows a web page for upgrading a project's Java version in an Edge
 * browser widget, and links that page to JAM commands run through jamConnector. createPartControl
 * finds the root project (the Maven multi-module root, or else the selected project). Once the
 * page first finishes loading, it registers the named browser functions the page calls and picks
 * the first screen. Each handler starts a chain of jobs: each JobChangeListener deregisters its
 * job from jobManager and, on success, starts the next step, ending in a JSON message posted back
 * to the page. The chosen source and target Java levels live in fields that all handlers share.
 * They are set by Analyze, by Build and Analyze, or by reading the last scan's parameters, and are
 * reused by refresh, rebuild and fix-all.
 */
package com.ibm.ama.dt.internal.views;

import com.ibm.ama.dt.Messages;
import com.ibm.ama.dt.commons.utils.MavenUtils;
import com.ibm.ama.dt.internal.access.AccessController;
import com.ibm.ama.dt.internal.async.JobChangeListener;
import com.ibm.ama.dt.internal.logging.Logger;
import com.ibm.ama.dt.internal.tools.JAMUtilities;
import com.ibm.ama.dt.internal.tools.ProcessCommandRunner;
import com.ibm.ama.dt.internal.utils.ThemeChangeNotifier;

import java.io.File;
import java.net.URI;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.m2e.core.MavenPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpgradeJavaVersionView extends CommonView {
	
	/**
	 * The project chosen when the view opened; it is used only to find rootProject, which every
	 * command, report and scan below works on.
	 */
	private IProject selectedProject;
	/**
	 * Maven multi-module root of selectedProject, or selectedProject itself when no root is found;
	 * it stays null when nothing is selected, which leads to the welcome page, and the handlers
	 * that read it assume it is set.
	 */
	private IProject rootProject;
	
	/**
	 * Folder of the built page assets; passed both to initializeViewBrowser and to loadCss, so the
	 * page and the HTML snippet styles come from the same place.
	 */
	private static String webviewDir = "platform:/plugin/com.ibm.ama.dt/webview-ui/build_upgrade/assets/";
	/**
	 * Passed as the --app-mod-flow value or the flow argument of every JAM command and
	 * JAMUtilities helper in this view, so all of them name the same flow.
	 */
	private static String APP_MOD_FLOW = "JAVA";
	/**
	 * Action name handed to HandleExecutePromptClick, which is registered under the page's
	 * assisted-fix button function.
	 */
	private static final String JAVA_UPGRADE_ASSISTED_FIX_ACTION_NAME = "java-upgrade-assisted-fix";
	
	private Browser browser;
	
	/**
	 * Level ids and display texts of the current upgrade, filled by initScanParameters from the
	 * last scan or by the Analyze handlers from the page's choice. Refresh, rebuild and fix-all
	 * reuse them, and the ids stay null until one of those has run.
	 */
	private String sourceJavaVersion;
	private String sourceJavaDisplayText = "";
	private String targetJavaVersion;
	private String targetJavaDisplayText = "";
	
	/**
	 * Both server levels hold the same fixed value and are never reassigned in this class; they
	 * are passed as source and target server to every scan, and the source one also to the
	 * source-level lookup.
	 */
	private String sourceAppServerVersion = "liberty";
	private String targetAppServerVersion = "liberty";
	
	/**
	 * Page file name given to initializeViewBrowser together with webviewDir.
	 */
	private static String tempWorkingFile = "upgrade-app.html";
	
	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 * @param parent - The parent Composite container.
	 */
	@Override
	public void createPartControl(Composite parent) {
		
		// A single grid cell that grabs space in both directions lets the browser fill the whole
		// view.
		parent.setLayout(new GridLayout());
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		
		browser = new Browser(parent, SWT.EDGE); 
		browser.setLayoutData(gridData);
		
		attachOpenWindowListener(browser, parent);
		
		// The project is resolved before the load listener is added, and rootProject is not
		// reassigned after this, so setInitialWebview and HandleFileLinkClick see its final value.
		selectedProject = initSelectedProject();
		if (selectedProject != null) {
			try {
				// A failure to resolve the multi-module root is only logged; the fallback below
				// then uses the selected project.
				rootProject = MavenUtils.getMultiModulePomProject(selectedProject);
			} catch (Exception e) {
				Logger.logError(Messages.getMessage("errorResolvingMultiModuleRoot", selectedProject.getName()), e);
			}
			if (rootProject == null){
				rootProject = selectedProject;
			}
		}
        
		// promptLibModel is read later as the prompt model argument of scanProject and as the
		// --prompt-lib-model value of the rebuild scan.
		promptLibModel = getPromptLibModel();

		// Created only for its side effect: the anonymous subclass re-themes the page through
		// onThemeChangeUpdateUi whenever the workbench theme changes.
		new ThemeChangeNotifier(browser){
			@Override
			protected void handleThemeChange(PropertyChangeEvent event, Browser browser) {
				onThemeChangeUpdateUi(browser);
			}
		};

		// when the browser has finished loading, register the browser functions and set the initial view
		browser.addProgressListener(new ProgressListener() {

			@Override
			public void changed(ProgressEvent event) {
			}

			@Override
			public void completed(ProgressEvent event) {
				// Removing the listener first makes the registrations and setInitialWebview run
				// only on the first completed load, not again on later navigations or reloads.
				browser.removeProgressListener(this);
				// Each string is the global function name the page calls; the page can reach these
				// handlers only after this block has run.
				new HandleAnalyzeClick(browser, "handleAnalyzeClickUpgrade");
				new HandleViewReportLinkClick(browser, "handleViewReportLinkClick");
				new HandleRebuildAndRefreshClick(browser, "handleRebuildAndRefreshClick");
				new HandleRunAutoFixesClick(browser, "handleFixAllClick");
				new HandleBuildAndAnalyze(browser, "handleBuildAndAnalyzeClickUpgrade");
				new HandleExecutePromptClick(browser, "handleAssistedFixBtnClick", JAVA_UPGRADE_ASSISTED_FIX_ACTION_NAME);
				new HandleSourceLevelSelected(browser, "handleUpgradeSourceSelected");
				new HandleScanForJavaVersions(browser, "handleScanForJavaVersions");
				new HandleRefreshIssuesClick(browser, "handleRefreshIssueListClick");
				new HandleFileLinkClick(rootProject, browser, "handleFileLinkClick");
				new HandleLinkClick(browser, "handleLinkClick");
				new HandleStartChatClick(browser, "handleStartChatClick");
				// The CSS and theme variables are computed once, here, and handed to the snippet
				// handler at registration time.
				new HandleHTMLSnippet(browser, "handleHTMLSnippet", loadCss(webviewDir), initializeThemeVars());
				new HandleManageLicenseKeyClick(browser, "handleManageLicenseKeyClick");
				// Runs after every function is registered, so the first screen it chooses can
				// already call back into the view.
				setInitialWebview();
			}
		});
		
		// The progress listener is attached before loading starts here, so the first completed
		// event cannot be missed.
		initializeViewBrowser(browser, webviewDir, tempWorkingFile);

	}

	@Override
	public void setFocus() {
		browser.setFocus();
		
	}
	
	@Override
	public void dispose() {
		// Disposing only a browser that is still live avoids disposing it twice when the widget
		// tree was already torn down; the base class cleans up afterwards.
		if (browser != null && !browser.isDisposed()) {
			browser.dispose();
		}
		
		super.dispose();
	}
	
	/**
	 * Application type reported by getApplicationType; it is set in setInitialWebview and passed
	 * to every sendRefreshIssues call, so it stays null when there is no root project.
	 */
	private String projectApplicationType = null;
	//Initial webview on open, depends on if a project is selected and what it is
	public void setInitialWebview() {
		// With no root project the welcome page is sent and nothing else runs; the part name is
		// changed only when a project exists.
		if (rootProject != null) {
			setPartName("Upgrade " + rootProject.getName());
			//Identify project technology
			ProcessCommandRunner.ReturnData returnData = jamConnector.runInProcess("getApplicationType", getJavaHome(rootProject), getMavenExec(rootProject),
                    true, "-a", rootProject.getLocation().toString());
        	
        	// A null output or the literal UNKNOWN both count as an unidentified type: the view
        	// logs an error, posts a dialog and falls back to the welcome page without checking
        	// access.
        	projectApplicationType = returnData.getOutput();
        	
        	if (projectApplicationType == null || projectApplicationType.equals("UNKNOWN")) {
        		Logger.logError(Messages.getMessage("errorApplicationTypeUpgrade"), null);
        		
        		// The dialog goes through asyncExec, so it opens on the display thread after this
        		// method returns, while the welcome message below is sent at once.
        		Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						Shell shell = Display.getCurrent().getActiveShell();
						
						MessageDialog dialog = new MessageDialog(shell,
								Messages.getMessage("unknownApplicationTypeTitle"), null,
								Messages.getMessage("errorApplicationTypeUpgradeDialog"), MessageDialog.ERROR,
								new String[] { "OK" }, 0);
						dialog.open();
					}
        		});
        		
        		sendDisplayWelcomePage();
        		return;
        	}
			
			// Unauthorized users still get the source-level picker, but with a warning and without
			// any existing report being loaded.
			AccessController.AccessValidator accessValidator = accessController.checkAccess();
			if (accessValidator.isAuthorized()) {
        	
				// Clears warnings left by an earlier check before the scanning state is shown
				// while the report lookup runs.
				resetUnauthorizedWarning(browser);
				resetTrialExpiration(browser);
				sendScanning(browser);
					
	            //Analysis Report Listener
	            JobChangeListener analysisReportListener = new JobChangeListener() {
	          	  public void done(IJobChangeEvent event) {
	          		  	jobManager.deregisterJob(getJobId());
	          		  	event.getJob().removeJobChangeListener(this);
		        		//An existing analysis report is shown with the scan parameters it was made with, otherwise the source levels are offered
		        		String existingIssuesFilePath = (String) getOutputData();
						if (existingIssuesFilePath != null) {
							// Fetches the generation time of the existing report, which is passed
							// with the report path to sendRefreshIssues once the scan parameters
							// are known.
							ProcessCommandRunner.ReturnData issueTimeReturnData = jamConnector.runInProcess("getMigrationBundleGenerationDateAndTime",
									getJavaHome(rootProject), 
									getMavenExec(rootProject),
		                        	true, "-a", rootProject.getLocation().toString(), "--app-mod-flow", APP_MOD_FLOW);
		            		String issuesTime = issueTimeReturnData.getOutput();
							
		            		// Second step of the chain: reads the parameters of the scan that
		            		// produced the existing report, then refreshes the page with them.
		            		JobChangeListener listener = new JobChangeListener() {
							    public void done(IJobChangeEvent event){
							    	jobManager.deregisterJob(getJobId());
							    	if(event.getResult().equals(Status.OK_STATUS)) {
						    			// initScanParameters must run before sendRefreshIssues and
						    			// validateJDKVersion, because it fills the display texts
						    			// and ids they receive; a non-OK result sends nothing more
						    			// to the page.
						    			initScanParameters(getOutputData().toString());
							    		sendRefreshIssues(browser, rootProject.getName(), existingIssuesFilePath, issuesTime, projectApplicationType, sourceJavaDisplayText, targetJavaDisplayText);
							    		//Notify user if trial is expiring soon.
							    		checkTrialExpiring(browser, accessValidator);
							    		//Notify user if JDK version is invalid
							    		validateJDKVersion(browser, rootProject, sourceJavaVersion, targetJavaVersion);
							    	}
									
						    	}
						    };	            	
	            		
	            			getCurrentScanParameters(listener);
						} else {
							// No stored report path means no earlier analysis, so the page is
							// offered the source levels instead.
							displayUpgradeJavaView();
							//Notify user if trial is expiring soon.
							checkTrialExpiring(browser, accessValidator);
						}
	            	  
						event.getJob().removeJobChangeListener(this);
	            }
			};
		
			// Only this request passes JAMUtilities.ALLOWED_ERR_GET_ANALYSIS_REPORT as an allowed
			// return code; the other report requests use the three-argument overload without it.
			getSpecifiedReport(analysisReportListener, "getAnalysisReport", "JSON", new int[] {JAMUtilities.ALLOWED_ERR_GET_ANALYSIS_REPORT});
			} else {
				displayUpgradeJavaView();
				//Notify user that they are not authorized to use tool
				showUnauthorizedWarning(browser, accessValidator);		
			}
        
        }
        else {
            sendDisplayWelcomePage();
        }
	}
	
	/**
	 * Fetches the source Java levels for rootProject and the fixed source server level, then posts
	 * them as a javasources message. It runs through asyncExec, so job listeners and browser
	 * functions can call it from any thread. A failed job or null output sends nothing, so the
	 * page keeps its current screen.
	 */
	private void displayUpgradeJavaView() {

		Display.getDefault().asyncExec(new Runnable() {

            @Override
            public void run() {
					
				JobChangeListener jobListener = new JobChangeListener() {
					public void done(IJobChangeEvent event){
						jobManager.deregisterJob(getJobId());
        				if(event.getResult().equals(Status.OK_STATUS) && getOutputData() != null) {
        					String sourceVersions = getOutputData().toString();
        					// The output must be a JSON array string; anything else makes the
        					// JSONArray constructor throw inside the listener.
        					JSONArray sourceJavaLevelsJSONArray = new JSONArray(sourceVersions);
        					sendJavaSources(sourceJavaLevelsJSONArray);
        				}
        				event.getJob().removeJobChangeListener(this);
            		}
				};
				
				getSourceJavaLevels(jobListener, rootProject, sourceAppServerVersion);
            }
        });
	}
	
	/**
	 * Binds rootProject, its Java home and Maven executable, and APP_MOD_FLOW, so callers only
	 * choose the command and format; rootProject must be set.
	 */
	private void getSpecifiedReport(JobChangeListener listener, String apiCall, String format) {
		JAMUtilities.getSpecifiedReport(jamConnector, listener, getJavaHome(rootProject), getMavenExec(rootProject),
				rootProject, apiCall, format, APP_MOD_FLOW);
	}
	
	/**
	 * Same binding as above, plus the extra return codes that the report command may end with and
	 * still be accepted.
	 */
	private void getSpecifiedReport(JobChangeListener listener, String apiCall, String format, int[] allowedReturnCodes) {
		JAMUtilities.getSpecifiedReport(jamConnector, listener, getJavaHome(rootProject), getMavenExec(rootProject),
				rootProject, apiCall, format, APP_MOD_FLOW, allowedReturnCodes);
	}
	
	/**
	 * Binds the project, its tools, APP_MOD_FLOW and promptLibModel, so callers only choose the
	 * four levels.
	 */
	private void scanProject(JobChangeListener listener, String javaSourceLevel, String javaTargetLevel,
			String serverSourceLevel, String serverTargetLevel) {
		JAMUtilities.scanProject(jamConnector, listener, getJavaHome(rootProject), getMavenExec(rootProject),
				javaSourceLevel, javaTargetLevel, serverSourceLevel, serverTargetLevel, rootProject, APP_MOD_FLOW,
				promptLibModel);
	}
	
	/**
	 * The result arrives as the listener's output data, in the JSON form read by
	 * initScanParameters.
	 */
	private void getCurrentScanParameters(JobChangeListener listener) {
		JAMUtilities.getCurrentScanParameters(jamConnector, listener, getJavaHome(rootProject),
				getMavenExec(rootProject), rootProject, APP_MOD_FLOW);
	}
	
	//Reads the source and target Java levels of the last scan
	private void initScanParameters(String scanOutputFromJAM) {
		// Expects
		// {"sourceJava":{"id":..,"displayText":..},"targetJava":{"id":..,"displayText":..}};
		// org.json throws JSONException for a missing key, and the source fields are already
		// updated if only the target part is missing.
		JSONObject scanParametersJSON = new JSONObject(scanOutputFromJAM);
		JSONObject sourceJavaJSON = scanParametersJSON.getJSONObject("sourceJava");
		sourceJavaVersion = sourceJavaJSON.getString("id");
		sourceJavaDisplayText = sourceJavaJSON.getString("displayText");
		JSONObject targetJavaJSON = scanParametersJSON.getJSONObject("targetJava");
		targetJavaVersion = targetJavaJSON.getString("id");
		targetJavaDisplayText = targetJavaJSON.getString("displayText");
	}
	
	private void sendJavaTargets(JSONArray javaTargets) {
		// Message shape: {"type":"javatargets","targetversions":[...],"projectname":root name},
		// serialized and posted through sendBrowserEvent.
		JSONObject message = new JSONObject();
		message.put("type", "javatargets");
		message.put("targetversions", javaTargets);
		message.put("projectname", rootProject.getName());
		sendBrowserEvent(browser, message.toString());
	}
	
	private void sendAnalyzeStart() {
		// Carries only its type, telling the page a scan has started.
		JSONObject message = new JSONObject();
		message.put("type", "upgrade.startScan");
		sendBrowserEvent(browser, message.toString());
	}
	
	private void sendAnalyzeError(String errorMessage) {
		JSONObject message = new JSONObject();
		// Carries the text the page shows when Analyze or Build and Analyze fails.
		message.put("type", "upgrade.scanError");
		message.put("error", errorMessage);
		sendBrowserEvent(browser, message.toString());
	}
	
	private void sendDisplayWelcomePage() {
		// Sent when there is no root project or its application type is unknown.
		JSONObject message = new JSONObject();
		message.put("type", "upgrade.projectNotSelected");
		sendBrowserEvent(browser, message.toString());
	}
	
	private void sendJavaSources(JSONArray javaSources) {
		// Same shape as the javatargets message, with the levels under sourceversions.
		JSONObject message = new JSONObject();
		message.put("type", "javasources");
		message.put("sourceversions", javaSources);
		message.put("projectname", rootProject.getName());
		sendBrowserEvent(browser, message.toString());
	}
	
	private class HandleScanForJavaVersions extends BrowserFunction {
		
		public HandleScanForJavaVersions(Browser browser, String name) {
			super(browser, name);
		}
		
		/**
		 * Lets the page ask for the source levels again; it returns null at once and the levels
		 * arrive later as a javasources message.
		 */
		public Object function(Object[] arguments) {
			//fetch the source Java levels and send them to the view
			displayUpgradeJavaView();
			
			return null;
		}
	}
	
	private class HandleManageLicenseKeyClick extends BrowserFunction {

        HandleManageLicenseKeyClick(Browser browser, String name) {
            super(browser, name);
        }

        /**
         * Opens the workbench preference dialog on the license page id; any failure is only
         * logged, and the call returns the arguments it was given.
         */
        public Object function(Object[] arguments) {
        	
			try {
				Shell shell = Display.getCurrent().getActiveShell();
    			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
    					shell,
    					"com.ibm.ama.dt.preferences.license",
    					null,
    					null);
				dialog.open(); 

			} catch (Exception e) {
    			String errorMsg = Messages.getMessage("errorOpeningSecPreferences");
    			Logger.logError(errorMsg, e);
			}

        	return arguments;
        }
    }
	
	private class HandleViewReportLinkClick extends BrowserFunction {
		public HandleViewReportLinkClick(Browser browser, String name) {
			super(browser, name);
		}
		
		public Object function(Object[] arguments) {
			// Runs when the HTML report job ends: its output is a file path, turned into a file
			// URI and opened in a workbench browser. asyncExec moves the opening onto the display
			// thread, and an opening failure is only logged.
			JobChangeListener getReportListener = new JobChangeListener() {
			  public void done(IJobChangeEvent event){
        		jobManager.deregisterJob(getJobId());
              	   if(event.getResult().equals(Status.OK_STATUS)) {
              		 String reportPath = (String) getOutputData();
              		 URI fullReportPath = new File(reportPath).toURI();
    				 Display.getDefault().asyncExec(new Runnable() {
                         @Override
                         public void run() {
                        	 try {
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
			
			// arguments[0] picks the report; any other value matches no case, requests nothing,
			// and so the listener is never attached to a job.
			String linkType = (String) arguments[0];
			switch(linkType) {
			case "technology":
				//technology report
				getSpecifiedReport(getReportListener, "getTechnologyReport", "HTML");
				break;
			case "inventory":
				//inventory report
				getSpecifiedReport(getReportListener, "getInventoryReport", "HTML");
				break;
			case "analysis":
				//analysis report
				getSpecifiedReport(getReportListener, "getAnalysisReport", "HTML");
				break;
			}
			return null;
		}
	}
	
private class HandleRebuildAndRefreshClick extends BrowserFunction {
		
		public HandleRebuildAndRefreshClick(Browser browser, String name) {
			super(browser, name);
		}
		
		/**
		 * Rebuilds and rescans with the stored levels, then reloads the analysis report into the
		 * page. The work runs in a Job scheduled from the display thread, and the listener fetches
		 * the report only when the job returned OK_STATUS.
		 */
		public Object function(Object[] arguments) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
    				String msg = Messages.getMessage("buildingRefreshingIssues")+"..";
                	 
                	Job job = new Job(msg) {
                     @Override
                     protected IStatus run(IProgressMonitor monitor) {

                         // Each cancel check ends the page's build state before returning
                         // CANCEL_STATUS, so the page is not left waiting.
                         if (monitor.isCanceled()) {
                             sendRunBuildEnd(browser);
                             
                             return Status.CANCEL_STATUS;
                         }
                         // Progress total is 100: worked(33) after the build plus worked(67) after
                         // the binary check add up to 100 before the scan starts.
                         monitor.beginTask(msg, 100);
 
                         // Runs clean package with tests skipped; null output is treated as a
                         // failed build.
                         ProcessCommandRunner.ReturnData runBuildReturnData = jamConnector.runInProcess("runBuild", 
                        		 getJavaHome(rootProject),
                        		 getMavenExec(rootProject),
                        		 true, "-a", rootProject.getLocation().toString(), "-b", "clean", "package", "-Dmaven.test.skip");

                         String runBuildOutput = runBuildReturnData.getOutput();
                         if (monitor.isCanceled()) {
                             monitor.done();
                             sendRunBuildEnd(browser);
                             return Status.CANCEL_STATUS;
                         }
                         
                         // A failed build stops here: the page's build state is ended and an error
                         // dialog is posted to the display thread, since this code runs on the
                         // job's thread.
                         if (runBuildOutput == null){
                        	 sendRunBuildEnd(browser);
                        	 Display.getDefault().asyncExec(new Runnable() {
             					@Override
             					public void run() {
             						MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.getMessage("buildFailedDialogTitle"), Messages.getMessage("buildFailedDialogMessage"));
             					}
             				 });
                        	 //Build failed
                        	 return Status.warning("Application build failed."); 
                         }
                         
                         monitor.worked(33);
                         
                         //get the target of the build
                         ProcessCommandRunner.ReturnData binaryLocationReturnData = jamConnector.runInProcess("getApplicationBinaryLocation",
                        		 getJavaHome(rootProject),
                        		 getMavenExec(rootProject),
                                 true, "-a", rootProject.getLocation().toString());

                         String selectedProjectBinaryLocation = binaryLocationReturnData.getOutput();
                         
                         // f is built only for a non-null path, and the null test comes first in
                         // the condition below, so exists is never called on a null file.
                         File f = selectedProjectBinaryLocation != null ? new File(selectedProjectBinaryLocation) : null;
                         
                         if (selectedProjectBinaryLocation == null || !f.exists()){
                        	 // A missing binary ends the page's build state with an error status,
                        	 // rather than with a dialog.
                        	 sendRunBuildEndWithStatus(browser, "error", "No application found. See Console for details.");
                        	 return Status.warning("No application found."); 
                         }
                         
                         if (monitor.isCanceled()) {
                             monitor.done();
                             sendRunBuildEnd(browser);
                             return Status.CANCEL_STATUS;
                         }
                         monitor.worked(67);
                         
                         //scan the built application
                         ProcessCommandRunner.ReturnData scanAppReturnData = jamConnector.runInProcess("scanApplication", 
                        		 getJavaHome(rootProject),
                        		 getMavenExec(rootProject),
                        		 false, "-a", rootProject.getLocation().toString(), "-b",
                                 selectedProjectBinaryLocation, "--source-app-server", sourceAppServerVersion, "--source-java-version", sourceJavaVersion,
                                 "--target-app-server", targetAppServerVersion, "--target-java-version", targetJavaVersion, "--app-mod-flow", APP_MOD_FLOW, "--refresh",
                                 "--prompt-lib-model", promptLibModel);
                         // The scan reuses the stored levels and promptLibModel with --refresh;
                         // null output counts as a failed scan and ends with the analysis-failed
                         // dialog.
                         String scanOutput = scanAppReturnData.getOutput();
                         if (scanOutput == null){
                        	 sendRunBuildEnd(browser);
                        	 Display.getDefault().asyncExec(new Runnable() {
             					@Override
             					public void run() {             						
             						MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.getMessage("analysisFailedDialogTitle"), Messages.getMessage("analysisFailedDialogMessage"));
             					}
             				 });
                        	 //Scan failed
                        	 return Status.warning("Application scan failed. Check the Console for output."); 
                         }
                           
                         monitor.done();
                         
                         return Status.OK_STATUS;
    		       }
                    };
                            	 
                // Only OK_STATUS moves on to fetching the JSON analysis report, whose path is sent
                // with its generation time; warning and cancel results stop here, because the job
                // already updated the page.
                JobChangeListener listener = new JobChangeListener() {
				  public void done(IJobChangeEvent event){
            		jobManager.deregisterJob(getJobId());
                   	   if(event.getResult().equals(Status.OK_STATUS)) {
                   		  JobChangeListener getReportListener = new JobChangeListener() {
                			  public void done(IJobChangeEvent event){
                        		jobManager.deregisterJob(getJobId());
                           	   	if(event.getResult().equals(Status.OK_STATUS)) {
									// Build and refresh succeeded.
									// now send the existing results to view
									ProcessCommandRunner.ReturnData issueTimeReturnData = jamConnector.runInProcess(
											"getMigrationBundleGenerationDateAndTime",
											getJavaHome(rootProject),
											getMavenExec(rootProject),
											true, "-a", rootProject.getLocation().toString(), "--app-mod-flow", APP_MOD_FLOW);
									String issuesTime = issueTimeReturnData.getOutput();
                            		 
									sendRefreshIssues(browser, rootProject.getName(),
											(String) getOutputData(), issuesTime, projectApplicationType, sourceJavaDisplayText, targetJavaDisplayText);
                            		 
                            		//Notify user if JDK version is invalid
	    							validateJDKVersion(browser, rootProject, sourceJavaVersion, targetJavaVersion);
								}
                   	   		event.getJob().removeJobChangeListener(this);
	            		}
	            	};
	            	//fetch the refreshed analysis report
	            	getSpecifiedReport(getReportListener, "getAnalysisReport", "JSON");
                }
                   	  event.getJob().removeJobChangeListener(this);
	            }
				};
    				
    				// The job is registered under a generated id that the listener carries, so
    				// done can deregister it; the listener and registration are set before
    				// schedule, so a fast finish is not missed.
    				String jobId = jobManager.generateJobId(msg);
    				listener.setJobId(jobId);
    				jobManager.registerJob(jobId, job);
    				job.addJobChangeListener(listener);
    				job.schedule();
    			}
        		});

        		return null;
        	}
        }
	
	private class HandleRunAutoFixesClick extends BrowserFunction { 
		public HandleRunAutoFixesClick (Browser browser, String name) { 
			super(browser, name);
		} 
		/**
		 * Fix all runs every recipe under the JDK for the chosen levels, then refreshes the Maven
		 * configuration. Unlike the other handlers, it schedules the job straight from the browser
		 * function. Its listener only deregisters the job, and the page hears the outcome from
		 * inside the job.
		 */
		public Object function(Object[] arguments) {
			JobChangeListener listener = new JobChangeListener() {
				  public void done(IJobChangeEvent event){
            		jobManager.deregisterJob(getJobId());
            		event.getJob().removeJobChangeListener(this);
                }
				};
				
			String msg = Messages.getMessage("runningAllFixes")+"..";
                	 
            Job job = new Job(msg) {
            	@Override
				protected IStatus run (IProgressMonitor monitor) {
					if (monitor.isCanceled()) {
             			sendRunFixEnded(browser);
             			return Status.CANCEL_STATUS;
					}
             		monitor.beginTask(msg, 100);

					// Picks a JDK from the stored source and target ids; null means none was
					// found, which ends the job with an error dialog before any recipe runs.
					String targetJava = getTargetJavaHome(rootProject, sourceJavaVersion, targetJavaVersion);

					if (targetJava == null) {
						monitor.done();
						sendRunFixEnded(browser);
						Display.getDefault().asyncExec(new Runnable() {
	     					@Override
	     					public void run() {	
	     						
	     						Shell shell = Display.getCurrent().getActiveShell();
	     						String msg = Messages.getMessage("noJDKFoundError");
	     						// Backslashes are stripped from the message text before it is
	     						// shown in the dialog.
	     						String newMessage = msg.replace("\\","");
	     						MessageDialog dialog = new MessageDialog(shell, 
	        							Messages.getMessage("errorRunRecipesTitle"), null, newMessage, 
	        					        MessageDialog.ERROR, new String[] { "OK" }, 0);
	        						dialog.open();
	     					}
	     				 });
						return Status.warning("Error occurred running recipes");
					}
                         
             		// Recipes run under the JDK found above, not under the project's own Java home
             		// used by the other commands.
             		ProcessCommandRunner.ReturnData returnData = jamConnector.runInProcess("runAllRecipes", 
             			targetJava,
             			getMavenExec(rootProject),
             			true, "-a", rootProject.getLocation().toString(), "--app-mod-flow", APP_MOD_FLOW);

             		if (returnData.getOutput() == null){
             			monitor.done();
             			sendRunFixEnded(browser);
             			Display.getDefault().asyncExec(new Runnable() {
             				@Override
             				public void run() {             					
             					Shell shell = Display.getCurrent().getActiveShell();      	  
             					MessageDialog dialog = new MessageDialog(shell, 
             							Messages.getMessage("errorRunRecipesTitle"), null, Messages.getMessage("errorRunRecipesMessage"), 
             					        MessageDialog.ERROR, new String[] { "OK" }, 0);
             					dialog.open();
             				}
             			 });
             			return Status.warning("Error occurred running recipes");
             		}
             		
             		// Progress reaches 80 of 100 after the recipes; the final monitor.done covers
             		// the Maven update.
             		monitor.worked(80);
             			
       				 if (monitor.isCanceled()) {
                        monitor.done();
                        sendRunFixEnded(browser);
                        return Status.CANCEL_STATUS;
                     }
       				 
       				Logger.logInfo(Messages.getMessage("mavenProjectConfigUpdateRunning"));
       				
       				//When you run a Fix All, recipes execution might have changed the maven pom file, so an update of the maven project is needed.   
       				try{
       					
       					MavenPlugin.getProjectConfigurationManager().updateProjectConfiguration(rootProject, null);
       					
       					//The fixall process might have changed the project to multi module, so we need to update each module.
       					List<IProject> modules = MavenUtils.getModuleProjectsFromMultiModuleRoot(rootProject);
       					// Each module gets its own configuration update after the root; an empty
       					// module list leaves only the root update.
       					for (IProject module : modules) {
       						MavenPlugin.getProjectConfigurationManager().updateProjectConfiguration(module, null);
       					}
       					
       				} catch (Exception e){
       					monitor.done();
       					// A failure in the Maven update ends the job with a warning that carries
       					// the same message as the log entry, and ends the page's Fix all.
       					String errorMsg = Messages.getMessage("mavenProjectConfigUpdateFailed", "");
       					Logger.logError(errorMsg, e);
       					sendRunFixEndedWithStatus(browser, "error", errorMsg);
       					return Status.warning(errorMsg);
       				}
       				
       				Logger.logInfo(Messages.getMessage("mavenProjectConfigUpdateComplete"));
       				
       				monitor.done();
       					
       				// Success is reported only after the Maven update; the issue list is not
       				// refreshed here, so the page text asks for a rebuild.
       				sendRunFixEndedWithStatus(browser, "success", "Fixes applied. Rebuild to refresh and verify");
       				
    				return Status.OK_STATUS;
    			}
        	};
    				
    		// Registration and the listener are set before scheduling, as in the rebuild handler.
    		String jobId = jobManager.generateJobId(msg);
    		listener.setJobId(jobId);
    		jobManager.registerJob(jobId, job);
    		job.addJobChangeListener(listener);
    		job.schedule();

        return null;
   		}
      }	       
	
	private class HandleSourceLevelSelected extends BrowserFunction {
		
		public HandleSourceLevelSelected(Browser browser, String name) {
			super(browser, name);
		}
		
		public Object function(Object[] arguments) {
			
			// arguments[0] is the chosen source level id; the target levels allowed for it come
			// back later as a javatargets message.
			String selectedJavaSource = (String) arguments[0];
			
			Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                	
                	JobChangeListener listener = new JobChangeListener() {
        				public void done(IJobChangeEvent event) {
        					jobManager.deregisterJob(getJobId());
        					
        					// With no output nothing is sent, so the page's target list stays as
        					// it was.
        					if (getOutputData() != null) {
        						String targetLevels = getOutputData().toString();
        						JSONArray javaTargets = new JSONArray(targetLevels);
        						
        						sendJavaTargets(javaTargets);
        					}
        				}
                	};
                	
                	getTargetJavaLevels(listener, rootProject, selectedJavaSource, APP_MOD_FLOW);
                }
            });

			return null;
		}
	}
	
	private class HandleBuildAndAnalyze extends BrowserFunction {
		
		public HandleBuildAndAnalyze(Browser browser, String name) {
			super(browser, name);
		}
		
		/**
		 * Build and Analyze builds the project, scans it with the levels chosen on the page, then
		 * loads the JSON analysis report. The page passes four strings: source id, source display
		 * text, target id and target display text.
		 */
		public Object function(Object[] arguments) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					
					String selectedJavaSource = (String) arguments[0];
            		String selectedJavaSourceText = (String) arguments[1];
            		String selectedJavaTarget = (String) arguments[2];
            		String selectedJavaTargetText = (String) arguments[3];
		    		
		    		// Each listener in the chain moves to the display thread with asyncExec before
		    		// checking its result, and a non-OK step anywhere sends the same scan error
		    		// message.
		    		JobChangeListener projectBuildListener = new JobChangeListener() {
		    			public void done(IJobChangeEvent event){
		    				jobManager.deregisterJob(getJobId());
		    				Display.getDefault().asyncExec(new Runnable() {
		    					@Override
		    					public void run() {
			    					if(event.getResult().equals(Status.OK_STATUS)) {
			    						JobChangeListener projectScanListener = new JobChangeListener() {
			    							public void done(IJobChangeEvent event) {
			    								jobManager.deregisterJob(getJobId());
			    								Display.getDefault().asyncExec(new Runnable() {
			    									@Override
			    									public void run() {
			    									if(event.getResult().equals(Status.OK_STATUS)) {
			    										JobChangeListener getReportListener = new JobChangeListener() {
			    										  public void done(IJobChangeEvent event){
			    											jobManager.deregisterJob(getJobId());
							                        		if(event.getResult().equals(Status.OK_STATUS)) {
							                        			ProcessCommandRunner.ReturnData returnData = jamConnector.runInProcess(
							                        					"getMigrationBundleGenerationDateAndTime",
							    								getJavaHome(rootProject),
							    								getMavenExec(rootProject),
							    								true, "-a", rootProject.getLocation().toString(), "--app-mod-flow", APP_MOD_FLOW);
							                        			String issuesTime = returnData.getOutput();
							                        			sendRefreshIssues(browser, rootProject.getName(), (String) getOutputData(), issuesTime, projectApplicationType, sourceJavaDisplayText, targetJavaDisplayText);
							                        			//Notify user if JDK version is invalid
							    							    validateJDKVersion(browser, rootProject, sourceJavaVersion, targetJavaVersion);
							                               } else {
							                            	   sendAnalyzeError("Error during Build and Analyze operation. See console for details.");
							                               }
			    											event.getJob().removeJobChangeListener(this);
			                            					}
			    										};
			    										getSpecifiedReport(getReportListener, "getAnalysisReport", "JSON");
			    									} else {
			    										sendAnalyzeError("Error during Build and Analyze operation. See console for details.");
			    									}
			    								}
			    							});
			    							event.getJob().removeJobChangeListener(this);
			    						}
			    						};
			    						scanProject(projectScanListener, selectedJavaSource, selectedJavaTarget, sourceAppServerVersion, targetAppServerVersion);
			    					} else {
			    						sendAnalyzeError("Error during Build and Analyze operation. See console for details.");
			    					}
			    					}
		    					});
		    					event.getJob().removeJobChangeListener(this);							
		    				}
		    			};
		    				
		    			// The choice is stored before the build starts, so later refresh, rebuild
		    			// and fix-all use these levels even if this run fails.
		    			sourceJavaVersion = selectedJavaSource;
		    			sourceJavaDisplayText = selectedJavaSourceText;
		    			targetJavaVersion = selectedJavaTarget;
		    			targetJavaDisplayText = selectedJavaTargetText;
                    		
                		runJAMBuild(projectBuildListener, rootProject);

					}
				});

				return null;
			}
		}
	
	
	
	private class HandleAnalyzeClick extends BrowserFunction {
		
		public HandleAnalyzeClick(Browser browser, String name) {
			super(browser, name);
		}

		/**
		 * Analyze without building: it takes the same four arguments and uses the same report
		 * chain as Build and Analyze, but starts at scanProject.
		 */
		public Object function(Object[] arguments) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
							
					String selectedJavaSource = (String) arguments[0];
            		String selectedJavaSourceText = (String) arguments[1];
            		String selectedJavaTarget = (String) arguments[2];
            		String selectedJavaTargetText = (String) arguments[3];
		    		
			    	JobChangeListener projectScanListener = new JobChangeListener() {
						public void done(IJobChangeEvent event) {
							jobManager.deregisterJob(getJobId());
							if(event.getResult().equals(Status.OK_STATUS)) {
								JobChangeListener getReportListener = new JobChangeListener() {
									  public void done(IJobChangeEvent event){
										jobManager.deregisterJob(getJobId());
		                        		if(event.getResult().equals(Status.OK_STATUS)) {
		                        			ProcessCommandRunner.ReturnData returnData = jamConnector.runInProcess(
		                        					"getMigrationBundleGenerationDateAndTime",
		    								getJavaHome(rootProject),
		    								getMavenExec(rootProject),
		    								true, "-a", rootProject.getLocation().toString(), "--app-mod-flow", APP_MOD_FLOW);
		                        			String issuesTime = returnData.getOutput();
		                        			sendRefreshIssues(browser, rootProject.getName(), (String) getOutputData(), issuesTime, projectApplicationType, sourceJavaDisplayText, targetJavaDisplayText);
		                        			//Notify user if JDK version is invalid
		    							    validateJDKVersion(browser, rootProject, sourceJavaVersion, targetJavaVersion);
		                               } else {
		                            	   sendAnalyzeError("Error during Analyze operation. See console for details.");
		                               }
									event.getJob().removeJobChangeListener(this);
	                					}
									};
									getSpecifiedReport(getReportListener, "getAnalysisReport", "JSON");
							} else {
								sendAnalyzeError("Error during Analyze operation. See console for details.");
							}
							event.getJob().removeJobChangeListener(this);
						}
					};
			    	
			    	// Stored before the scan, so sendRefreshIssues in the report listener shows
			    	// these display texts and validateJDKVersion checks these ids.
			    	sourceJavaVersion = selectedJavaSource;
			    	sourceJavaDisplayText = selectedJavaSourceText;
			    	targetJavaVersion = selectedJavaTarget;
			    	targetJavaDisplayText = selectedJavaTargetText;
                		
               	 	scanProject(projectScanListener, selectedJavaSource, selectedJavaTarget, sourceAppServerVersion, targetAppServerVersion);
														
				}
			});

			return null;
		}
	}
	
	private class HandleRefreshIssuesClick extends BrowserFunction {
	
	public HandleRefreshIssuesClick(Browser browser, String name) {
		super(browser, name);
	}
	
	/**
	 * Rescans with the stored levels, so it relies on an earlier Analyze or on initScanParameters
	 * having set them. A failed scan shows an error dialog and ends the page's build state, rather
	 * than sending the scan-error message.
	 */
	public Object function(Object[] arguments) {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				
				
				JobChangeListener refreshListener = new JobChangeListener() {
					public void done(IJobChangeEvent event) {
						jobManager.deregisterJob(getJobId());

						if(event.getResult().equals(Status.OK_STATUS)) {
							JobChangeListener getReportListener = new JobChangeListener() {
								public void done(IJobChangeEvent event){
									jobManager.deregisterJob(getJobId());
		                    		if(event.getResult().equals(Status.OK_STATUS)) {
		                    			ProcessCommandRunner.ReturnData returnData = jamConnector.runInProcess(
		                    					"getMigrationBundleGenerationDateAndTime",
		    								getJavaHome(rootProject),
		    								getMavenExec(rootProject),
		    								true, "-a", rootProject.getLocation().toString(), "--app-mod-flow", APP_MOD_FLOW);
		                    			String issuesTime = returnData.getOutput();
		                    			sendRefreshIssues(browser, rootProject.getName(), (String) getOutputData(), issuesTime, projectApplicationType, sourceJavaDisplayText, targetJavaDisplayText);
		                    			//Notify user if JDK version is invalid
		    							validateJDKVersion(browser, rootProject, sourceJavaVersion, targetJavaVersion);
		                            } else {
										sendAnalyzeError("Error during Analyze operation. See console for details.");
									}
		    						event.getJob().removeJobChangeListener(this);
		            			}
							};
						
		    				getSpecifiedReport(getReportListener, "getAnalysisReport", "JSON");
						} else {
							Display.getDefault().asyncExec(new Runnable() {
								@Override
								public void run() {                            		
                            		MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.getMessage("analysisFailedDialogTitle"), Messages.getMessage("analysisFailedDialogMessage"));
								}
							});
							sendRunBuildEnd(browser);
						}
						event.getJob().removeJobChangeListener(this);
					}
				};
			
				scanProject(refreshListener, sourceJavaVersion, targetJavaVersion, sourceAppServerVersion, targetAppServerVersion);
				
    			}
        	});
        	
        	return null;
    	}
    }
}
