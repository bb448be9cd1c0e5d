/*
 * Adds an Eclipse preference page where the user picks the plugin's log level from a drop-down.
 * The choice is saved under the "logLevel" key in an instance-scope preference store for the
 * plugin's node, and the default is Info. The workbench calls init before the page builds its
 * contents, so the store and its default are set before createFieldEditors binds the combo to
 * them.
 */
package com.ibm.ama.dt.internal.settings;

import com.ibm.ama.dt.Messages;
import com.ibm.ama.dt.internal.logging.ConsoleLogger.LogLevel;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class MainPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    /**
     * Key under which the combo saves the chosen level; init uses the same key for the default, so
     * both must stay in step.
     */
    public static final String PLUGIN_SETTINGS_FIELD_LEVEL_NAME = "logLevel";

    /**
     * Each row is a {label, value} pair for ComboFieldEditor. Label and value are the same, so the
     * stored value is the enum's text, e.g. "Info".
     */
    private String[][] logLevels = {
            { LogLevel.Error.toString(), LogLevel.Error.toString() },
            { LogLevel.Warning.toString(), LogLevel.Warning.toString() },
            { LogLevel.Info.toString(), LogLevel.Info.toString() },
            { LogLevel.Debug.toString(), LogLevel.Debug.toString()},
            { LogLevel.Trace.toString(), LogLevel.Trace.toString()}
    };

    public MainPage() {
        // GRID lays out the field editors in a grid, one label and control per row, which
        // addSpace's column span relies on.
        super(GRID);
    }

    @Override
    public void init(IWorkbench workbench) {
        // Saves to the workspace's instance scope under the plugin's node, so the level holds
        // across restarts but is not shared between workspaces.
        ScopedPreferenceStore store = new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.ibm.ama.dt");
        // The default is used only while nothing has been stored under the key. The page offers no
        // Restore Defaults button, so users cannot reset back to it.
        store.setDefault(PLUGIN_SETTINGS_FIELD_LEVEL_NAME, LogLevel.Info.toString());

        setPreferenceStore(store);
        setDescription(Messages.getMessage("mainPrefPageDesc"));
    }

    @Override
    protected void createFieldEditors() {
        final Composite parent = getFieldEditorParent();

        // Adds an empty row above the combo.
        addSpace(parent);

        // Main settings
        addField(new ComboFieldEditor(PLUGIN_SETTINGS_FIELD_LEVEL_NAME, Messages.getMessage("mainPrefPageLogLevelLabel"),
                                      logLevels, parent));

        // Remove the page's "Restore Defaults" button
        noDefaultButton();
    }

    /**
     * Add blank space (using a dummy {@link Label} component)
     *
     * @param parent parent for the {@link Label} component
     */
    protected static void addSpace(final Composite parent) {
        // An empty label with no text acts only as a spacer.
        final Label space = new Label(parent, SWT.NONE);
        final GridData spaceGridData = new GridData();
        // Spanning three columns makes the empty label reach across the grid's columns rather than
        // one cell, so it forms a whole blank row.
        spaceGridData.horizontalSpan = 3;
        space.setLayoutData(spaceGridData);
    }
}
