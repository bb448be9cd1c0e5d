/*
 * Registers a listener with the workbench theme manager that forwards active-tab-text-color
 * changes, with the browser passed at construction, to a subclass's handleThemeChange; dispose
 * removes it.
 */
package com.ibm.ama.dt.internal.utils;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.browser.Browser;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.themes.IThemeManager;

public abstract class ThemeChangeNotifier {
	
	protected IThemeManager themeManager;
	
	private IPropertyChangeListener themeListener;
	
	public ThemeChangeNotifier(Browser browser) {
		themeManager = PlatformUI.getWorkbench().getThemeManager();
		
		themeListener = new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				// Every other theme property change is ignored.
				if (event.getProperty().equals("org.eclipse.ui.workbench.ACTIVE_TAB_TEXT_COLOR")) {
					handleThemeChange(event, browser);					
				}
			}
		};
		themeManager.addPropertyChangeListener(themeListener);		
	}
	
	protected abstract void handleThemeChange(PropertyChangeEvent event, Browser browser);
	
	public void dispose() {
		// Unregisters the same listener instance added in the constructor; until this runs, the
		// theme manager keeps referencing the listener and its captured browser.
		themeManager.removePropertyChangeListener(themeListener);
	}	
}
