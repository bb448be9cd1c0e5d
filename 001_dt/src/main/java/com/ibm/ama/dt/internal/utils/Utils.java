package com.ibm.ama.dt.internal.utils;

import com.ibm.ama.dt.Messages;
import com.ibm.ama.dt.PluginActivator;
import com.ibm.ama.dt.internal.logging.Logger;

import java.io.File;
import java.io.FileWriter;
import java.net.URI;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

public class Utils {

	public Utils() {
	}

	// Thrown when text is highlighted in more than one editor.
	public static class DuplicateSelectionException extends Exception {

		private static final long serialVersionUID = 7741381471528924786L;

		public String firstTitle;
		public String secondTitle;

		public DuplicateSelectionException(String titleOne, String titleTwo) {
			firstTitle = titleOne;
			secondTitle = titleTwo;
		}
	}

	/**
	 * Obtains the text selected in the open editors.
	 *
	 * @return Returns the selected text stripped of surrounding whitespace, or an empty String if nothing was selected
	 */
	public static String getSelectedText() throws DuplicateSelectionException{
	    IWorkbench wb = PlatformUI.getWorkbench();
	    IWorkbenchWindow window = wb.getActiveWorkbenchWindow();
	    IWorkbenchPage page = window.getActivePage();
	    IEditorReference refs[] = page.getEditorReferences();
	    String selectedText = "";
	    String selectedEditorTitle = null;
	    for (int i = 0; i < refs.length; i++) {
	      IEditorReference ref = refs[i];
	      // Passing true restores editors not yet loaded, so every open editor is checked.
	      IEditorPart editor = ref.getEditor(true);
	      if (editor != null) {
	        Logger.logDebug(Messages.getMessage("executePromptEditorFound", editor.getTitle()), null);
	        ITextEditor textEditor = editor.getAdapter(ITextEditor.class);
	        if (textEditor != null) {
	            ITextSelection selection = (ITextSelection) textEditor.getSelectionProvider().getSelection();
	            // Whitespace-only selections count as no selection.
	            if (!selection.getText().strip().isEmpty()) {
	            	Logger.logDebug(Messages.getMessage("executePromptTextFound", editor.getTitle()), null);
		            if (!selectedText.isEmpty()) {
		            	 // A second editor with a selection aborts. The first title is the editor
		            	 // just found and the second is the earlier one.
		            	 throw new DuplicateSelectionException(textEditor.getTitle(), selectedEditorTitle);
		            }
		            selectedEditorTitle = textEditor.getTitle();
		            selectedText = selection.getText().strip();
	            }
	        } else {
	        	Logger.logWarning(Messages.getMessage("executePromptNoTextEditor", editor.getTitle()), null);
	        }
	      }
	    }
	    return selectedText;
	  }

	/**
	 * Returns the current time in the given format
	 * @param pattern of type String.
	 * @return current time formatted as a String by calling format method @see DateTimeFormatter.
	 */
	public static String getCustomCurrentTime(String pattern) {
		// The zone lets zone letters in the pattern, such as 'z', print the system zone. The time
		// itself is local wall-clock time.
		DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern(pattern)
		.withZone(ZoneId.systemDefault());
		LocalDateTime currentDate = LocalDateTime.now();
		return timeFormatter.format(currentDate);
	}

	/**
	 * Displays an error pop up for given strings
	 * @param title of type String.
	 * @param message of type String.
	 */
	public static void displayError(String title, String message){
		// Posted to the UI thread, so this can be called from any thread. It returns before the
		// dialog is shown.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				MessageDialog.openError(Display.getCurrent().getActiveShell(), title, message);}
		});
	}


	/**
	 * Display error dialog window.
	 *
	 * @param title
	 *            The text to be shown in the title bar of the dialog box
	 * @param message
	 *            The general error message to be shown in the upper pane in the dialog
	 * @param reason
	 *            The detailed reason to be shown in the lower pane in the dialog
	 */
	public static void displayError(String title, String message, String reason) {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				String package_id = PluginActivator.getDefault().getBundle().getSymbolicName();
				// No parent shell is given, so the dialog is not tied to a window.
				ErrorDialog.openError(null, title, message,
						new Status(Status.ERROR, package_id, reason));
			}
		});
	}

	public static void setUrlOnBrowser(
			Browser browser,
			String htmlTemplate,
			String webviewDir,
			String tempWorkingFile) throws Exception {

		URI webviewDirURI = new URI(webviewDir);
		// Resolves the directory URL to a local file URL, so the directory can be checked and
		// written on disk.
		URL resolvedDirURL = FileLocator.toFileURL(webviewDirURI.toURL());
		File resolvedDirFile = new File(resolvedDirURL.getFile());
		if(!resolvedDirFile.exists())
		{
			Logger.logError(Messages.getMessage("unableToFindWebviewDir"), null);
			// A missing directory is only logged. The browser is left as it was and no exception
			// is thrown.
			return;
		}

		File outFile = new File(resolvedDirFile, tempWorkingFile);
		//This creates a temporary file we need to use for resolving the html path
		outFile.createNewFile();
		// FileWriter truncates, so an existing file of that name is overwritten with the new
		// template.
		try (FileWriter myWriter = new FileWriter(outFile)) {
		    myWriter.write(htmlTemplate);
		}

	    URL fileUrl = FileLocator.toFileURL(outFile.toURI().toURL());

	    boolean worked = browser.setUrl(fileUrl.toString());
	    if(!worked)
	    {
	    	String errorMsg = Messages.getMessage("setURLOnBrowserFailed", fileUrl.toString());
	    	// A refused URL is raised as an exception carrying the file URL.
	    	throw new Exception(errorMsg);
	    }
	}

}
