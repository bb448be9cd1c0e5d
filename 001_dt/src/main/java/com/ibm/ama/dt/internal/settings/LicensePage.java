/*
 * Preference page that shows the licence AccessController keeps in secure storage and lets the
 * user remove it. createContents builds two labels and a button, then calls showLicense to fill
 * them from the stored licence. The button's listener removes the stored licence data and calls
 * showLicense again, so the page reflects the removal at once. init drops the Default and Apply
 * buttons, since nothing on the page is edited.
 */
package com.ibm.ama.dt.internal.settings;

import com.ibm.ama.dt.Messages;
import com.ibm.ama.dt.internal.access.AccessController;
import com.ibm.ama.dt.internal.access.AccessController.License;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page that shows the licence stored in the secure storage (its type and, for a trial,
 * the days left) and can remove it.
 */
public class LicensePage extends PreferencePage implements IWorkbenchPreferencePage {

    public static final String ID = "com.ibm.ama.dt.preferences.license";

    private Label typeLabel;
    private Label daysLabel;
    private Button removeButton;

    @Override
    public void init(IWorkbench workbench) {
        setDescription(Messages.getMessage("licensePrefPageDesc"));
        noDefaultAndApplyButton();
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        typeLabel = new Label(composite, SWT.NONE);
        typeLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        daysLabel = new Label(composite, SWT.NONE);
        daysLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        removeButton = new Button(composite, SWT.PUSH);
        removeButton.setText(Messages.getMessage("licensePrefPageRemove"));
        // Removal goes through AccessController under its licence-data key, and showLicense then
        // rereads storage, so the labels and the button follow whatever remains stored.
        removeButton.addListener(SWT.Selection, e -> {
            AccessController.getInstance().removeFromSecureStorage(AccessController.STORAGE_LICENSE_DATA);
            showLicense();
        });
        // This is called only after all three widgets exist, because showLicense writes to every
        // one of them.
        showLicense();
        return composite;
    }

    private void showLicense() {
        License license = AccessController.getInstance().getStoredLicense();
        // With no stored licence, the type label gets a message, the days label is emptied and the
        // button is disabled below.
        if (license == null) {
            typeLabel.setText(Messages.getMessage("licensePrefPageNoLicense"));
            daysLabel.setText("");
        } else {
            typeLabel.setText(Messages.getMessage("licensePrefPageType", license.getType()));
            // Days left are shown only for the trial type, computed by AccessController from the
            // licence's expiry date; any other type leaves the label empty.
            daysLabel.setText(AccessController.TRIAL_TYPE.equals(license.getType())
                    ? Messages.getMessage("licensePrefPageDaysLeft",
                            AccessController.getInstance().getDaysUntilExpiration(license.getValidUntil()))
                    : "");
        }
        removeButton.setEnabled(license != null);
    }
}
