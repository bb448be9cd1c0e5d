/*
 * Eclipse early-startup hook from the test fragment that runs every workbench case in a fixed
 * order, one after another, off the UI thread, and records a PASS or FAIL line for each. A case
 * returns null on success or a reason; check closes leftover dialogs before each case and catches
 * anything it throws. The static helpers here move UI work onto the display thread, poll
 * conditions, create projects, set the Project Explorer selection and find controls, and PageCases
 * uses them as well. After the last case the lines are written to the results file and the
 * workbench is closed on the display thread, which ends the launched process.
 */
package com.ibm.ama.dt.tests.bundle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.part.ISetSelectionTarget;

import com.ibm.ama.dt.PluginActivator;
import com.ibm.ama.dt.commons.utils.MavenUtils;
import com.ibm.ama.dt.internal.access.AccessController;
import com.ibm.ama.dt.internal.logging.ConsoleLogger;
import com.ibm.ama.dt.internal.logging.Logger;
import com.ibm.ama.dt.internal.settings.MainPage;
import com.ibm.ama.dt.internal.tools.JAMConnector;

/**
 * Runs the workbench cases once the workbench is up, writes "PASS name" or "FAIL name: why" for
 * each into the file of the system property amadt.test.results, then closes the workbench.
 */
public class WorkbenchCases implements IStartup {

	static final String MODERNIZE_VIEW = "com.ibm.ama.dt.views.modernize";
	static final String UPGRADE_VIEW = "com.ibm.ama.dt.views.upgrade";

	/**
	 * Filled in the order of earlyStartup's calls and written once at the end.
	 */
	private final List<String> results = new ArrayList<String>();

	@Override
	public void earlyStartup() {
		// Order matters: later cases depend on projects, preferences and view states left by
		// earlier ones, such as shop existing before the prefix-name case and shopweb before the
		// page cases that follow its creation.
		check("pluginStarts", this::pluginStarts);
		check("viewsOpenWithoutProject", this::viewsOpenWithoutProject);
		check("viewsOpenWithProject", this::viewsOpenWithProject);
		check("siblingWithAPrefixNameIsNoMultiModuleRoot", this::siblingWithAPrefixNameIsNoMultiModuleRoot);
		check("logLevelPageStoresItsValueForTheTool", this::logLevelPageStoresItsValueForTheTool);
		check("licencePageShowsNoLicence", this::licencePageShowsNoLicence);
		check("accessIsUnauthorizedWithTheStandInProvider", this::accessIsUnauthorized);
		check("modernizeOpensOnImportPageLocked", PageCases::modernizeOpensOnImportPageLocked);
		check("modernizeServerAndJavaLists", PageCases::modernizeServerAndJavaLists);
		check("modernizeBuildAndAnalyzeThenAddFiles", PageCases::modernizeBuildAndAnalyzeThenAddFiles);
		check("modernizeReportLinks", PageCases::modernizeReportLinks);
		check("modernizeFixAllChangesTheApplication", PageCases::modernizeFixAllChangesTheApplication);
		check("modernizeRebuildAndRefresh", PageCases::modernizeRebuildAndRefresh);
		check("modernizeStartChatOpensTheChatView", PageCases::modernizeStartChatOpensTheChatView);
		check("modernizeUnlicensedImportIsRefused", PageCases::modernizeUnlicensedImportIsRefused);
		check("upgradeJavaListsThenAnalyze", PageCases::upgradeJavaListsThenAnalyze);
		check("errorPaths", PageCases::errorPaths);
		try {
			// Written only after every case has run, so a workbench killed early leaves no results
			// file, and every case then reads as not run.
			Files.write(Paths.get(System.getProperty("amadt.test.results")), results);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Closing is queued on the display thread because this method does not run on it.
		Display.getDefault().asyncExec(() -> PlatformUI.getWorkbench().close());
	}

	private void check(String name, Callable<String> testCase) {
		try {
			// Dialogs left by an earlier case are closed first so they cannot block this one.
			PageCases.closeDialogs();
			String failure = testCase.call();
			results.add(failure == null ? "PASS " + name : "FAIL " + name + ": " + failure);
		} catch (Throwable t) {
			results.add("FAIL " + name + ": " + t);
		}
	}

	static <T> T ui(Callable<T> action) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		// syncExec blocks until the action has run on the display thread. An exception it throws
		// is carried out through the reference and rethrown on the calling thread; the value comes
		// back the same way.
		Display.getDefault().syncExec(() -> {
			try {
				result.set(action.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	static IWorkbenchPage page() {
		// The active page of the first workbench window; the cases assume the launched workbench
		// has that window.
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	/** Wait until the condition holds, at most the seconds given. */
	static boolean waitFor(Callable<Boolean> condition, int seconds) throws Exception {
		// Ten checks per second: 60 seconds means up to 600 checks about 100 ms apart, plus the
		// time each check takes. Zero seconds checks nothing and returns false.
		for (int i = 0; i < seconds * 10; i++) {
			if (Boolean.TRUE.equals(condition.call())) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	/** A project in the workspace, at the folder given or in the workspace. */
	static IProject project(String name, Path location) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// An existing project is reused as it is, so a later call with another location keeps the
		// first one's.
		if (!project.exists()) {
			IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(name);
			if (location != null) {
				description.setLocation(org.eclipse.core.runtime.IPath.fromOSString(location.toString()));
			}
			project.create(description, null);
		}
		// Opened in either case, so a project left closed is opened again.
		project.open(null);
		return project;
	}

	/**
	 * Select the project in the Project Explorer, or nothing when it is null. The explorer shows a
	 * new project only once it has handled the workspace change, so the selection is set again until
	 * the page's selection, which a view reads when it opens, holds it.
	 */
	static void select(IProject project) throws Exception {
		StructuredSelection selection = project == null ? StructuredSelection.EMPTY : new StructuredSelection(project);
		// Gives up silently after 30 seconds; the case then finds out from what the view shows.
		waitFor(() -> ui(() -> {
			IViewPart explorer = page().showView(IPageLayout.ID_PROJECT_EXPLORER);
			((ISetSelectionTarget) explorer).selectReveal(selection);
			return selection.equals(page().getSelection());
		}), 30);
	}

	static String openView(String id) throws Exception {
		return ui(() -> {
			// Closing the view first makes showView create it anew, so it reads the current
			// selection when it opens; the title returned is the one it has right after creation.
			IViewPart part = page().findView(id);
			if (part != null) {
				page().hideView(part);
			}
			return page().showView(id).getTitle();
		});
	}

	static String consoleText() throws Exception {
		return ui(() -> {
			for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
				// Found by the name ConsoleLogger registers; an empty string when the plug-in has
				// not written to its console yet.
				if (console.getName().equals(ConsoleLogger.CONSOLE_NAME)) {
					return ((MessageConsole) console).getDocument().get();
				}
			}
			return "";
		});
	}

	static <T extends Control> List<T> controls(Control control, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Depth first: the control itself comes before its descendants, and each child's subtree
		// follows in child order.
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(controls(child, type));
			}
		}
		return found;
	}

	private String pluginStarts() throws Exception {
		// Starts the bundle explicitly, then polls the error log file for the start message for up
		// to 10 seconds.
		Platform.getBundle(PluginActivator.PLUGIN_ID).start();
		Path log = Paths.get(Platform.getLogFileLocation().toOSString());
		return waitFor(() -> Files.exists(log) && Files.readString(log).contains("Plug-in com.ibm.ama.dt 1.0.0 started"), 10)
				? null : "no start message in the error log";
	}

	private String viewsOpenWithoutProject() throws Exception {
		select(null);
		String modernize = openView(MODERNIZE_VIEW);
		String upgrade = openView(UPGRADE_VIEW);
		return modernize.equals("Modernize to Liberty") && upgrade.equals("Upgrade Java version") ? null
				: "titles " + modernize + ", " + upgrade;
	}

	private String viewsOpenWithProject() throws Exception {
		IProject project = project("shop", null);
		select(project);
		String modernize = openView(MODERNIZE_VIEW);
		select(project);
		String upgrade = openView(UPGRADE_VIEW);
		// A project that is not a Maven application is reported in a dialog by each view.
		PageCases.dialogShown("Unknown application type", 60);
		PageCases.dialogShown("Unknown application type", 60);
		return waitFor(() -> ui(() -> page().findView(MODERNIZE_VIEW).getTitle().equals("Modernize shop")
				&& page().findView(UPGRADE_VIEW).getTitle().equals("Upgrade shop")), 60) ? null
						: "titles " + modernize + ", " + upgrade;
	}

	private String siblingWithAPrefixNameIsNoMultiModuleRoot() throws Exception {
		// The workspace holds the project shop, whose folder name starts this one's.
		IProject shopping = project("shopping", null);
		// The folder name of shop is a prefix of shopping's, so a root search that compares name
		// prefixes would pick shop; the case passes when shopping is its own root.
		IProject root = MavenUtils.getTopLevelMultiModuleProject(shopping);
		return root.equals(shopping) ? null : "root " + root.getName();
	}

	private String logLevelPageStoresItsValueForTheTool() throws Exception {
		String stored = ui(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, "com.ibm.ama.dt.preferences", null, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			// The page's first combo is the log-level list. Notifying Selection lets the page take
			// the choice before performOk stores it.
			Combo combo = controls(dialog.getShell(), Combo.class).get(0);
			combo.select(combo.indexOf("Debug"));
			combo.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
			((org.eclipse.jface.preference.IPreferencePage) dialog.getSelectedPage()).performOk();
			dialog.close();
			// Read right after performOk from the same preference node and key that Logger reads.
			return InstanceScope.INSTANCE.getNode(PluginActivator.PLUGIN_ID).get(MainPage.PLUGIN_SETTINGS_FIELD_LEVEL_NAME, null);
		});
		if (!"Debug".equals(stored) || Logger.getLogLevelPreferenceName() != ConsoleLogger.LogLevel.Debug) {
			return "stored " + stored;
		}
		// A command that fails is logged with its command line.
		JAMConnector.getInstance().runInProcess("getApplicationType", null, null, true, "-a", "/no/such/application");
		// The expected line shows the level passed on to the tool as --log-level=DEBUG, ahead of
		// the command's own arguments.
		return waitFor(() -> consoleText().contains("getApplicationType --log-level=DEBUG -a /no/such/application"), 30) ? null
				: "console: " + consoleText();
	}

	private String licencePageShowsNoLicence() throws Exception {
		return ui(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, "com.ibm.ama.dt.preferences.license", null, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			// Matches the exact texts of the no-licence message and of the remove button, which
			// LicensePage takes from the message bundle; the button must also be disabled.
			boolean noLicence = controls(dialog.getShell(), Label.class).stream().anyMatch(l -> l.getText().equals("No licence is stored."));
			boolean removeDisabled = controls(dialog.getShell(), Button.class).stream()
					.anyMatch(b -> b.getText().equals("Remove the licence") && !b.isEnabled());
			dialog.close();
			return noLicence && removeDisabled ? null : "licence page shows a licence";
		});
	}

	private String accessIsUnauthorized() {
		// Passes only when checkAccess reports UNAUTHORIZED; any other state is named in the
		// failure.
		AccessController.AccessState state = AccessController.getInstance().checkAccess().getAccessState();
		return state == AccessController.AccessState.UNAUTHORIZED ? null : "access " + state;
	}
}
