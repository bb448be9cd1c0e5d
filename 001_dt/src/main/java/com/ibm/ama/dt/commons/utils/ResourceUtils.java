/*
 * Static helpers for the Eclipse workbench and the file system. They provide a location-keyed map
 * of open workspace projects used by MavenUtils, find the project behind an editor part or a
 * selection, load bundle images and URLs, and back up and restore files by copying them. The
 * methods keep no shared state, and each workspace or workbench lookup is made fresh per call.
 */
package com.ibm.ama.dt.commons.utils;

import com.ibm.ama.dt.PluginActivator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ResourceUtils {
	
	/**
	 * Keys are OS-specific location strings, so lookups must use the same form. Closed projects
	 * are left out, and if two projects share a location only the later one is kept.
	 */
	public static Map<String, IProject> getAllWorkspaceProjects () {
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IProject[] allProjects = workspaceRoot.getProjects();
		Map<String, IProject> projectsByLocation = new ConcurrentHashMap<>();
		
		for ( IProject proj : Arrays.asList(allProjects)) {
			if (proj.isOpen()) {
				projectsByLocation.put(proj.getLocation().toOSString(), proj);
			}
		}
		return projectsByLocation;
	}

	public static IProject getProjectFromPart(IWorkbenchPart part) {

		IProject iProject = null;
		// Only editor parts are handled. Views and other parts give null, as does an editor input
		// that does not adapt to a resource.
		if (part != null && part instanceof IEditorPart) {
			IEditorPart editorPart = (IEditorPart)part;
			IEditorInput input = editorPart.getEditorInput();
			IResource resource = input.getAdapter(IResource.class);
			if (resource != null)
				iProject =   resource.getProject();
		}
		return iProject;
	}
    public static IProject getProjectFromSelection( ISelection selection) {

        IProject iProject = null;
        if (selection != null && selection instanceof IStructuredSelection) {

            IStructuredSelection structuredSelection = (IStructuredSelection) selection;
            // Only the first selected element is used. The checks run from most specific to most
            // general, so an IProject or IResource is taken directly, before the IMethod and
            // generic adapter cases.
            Object firstElement = structuredSelection.getFirstElement();
            if (firstElement instanceof IProject) {

                iProject = (IProject) firstElement;
            } else if (firstElement instanceof IResource) {

                iProject = ((IResource) firstElement).getProject();
            } else if (firstElement instanceof IMethod ) {
                IMethod method = ((IAdaptable) firstElement).getAdapter(IMethod.class);
                iProject = method.getJavaProject().getProject();
            }else if (firstElement instanceof IAdaptable ) {
				IResource adapter = ((IAdaptable) firstElement).getAdapter(IResource.class);
				if (adapter != null)
					iProject = adapter.getProject();
			}
        }
        return iProject;
    }

	public static ISelection getSelection(){
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		return window.getSelectionService().getSelection();
	}

	public static Image getImage(String imagePath){
		// The path is resolved inside this plug-in's bundle, so the plug-in must be started for
		// getDefault to return non-null. Each call creates a new SWT Image, which the caller must
		// dispose.
		URL url = FileLocator.find(PluginActivator.getDefault().getBundle(), new Path(imagePath), null);
		ImageDescriptor imageDescriptor = ImageDescriptor.createFromURL(url);
		return imageDescriptor.createImage();  
	}
	
	/*
	 * Create backup of given file with ".bak" extended file name.
	 * e.g. if backup of file  ".../someinstructions.html" is needed 
	 *      then created file path would be ".../someinstructions.html.bak"
	 */
	public static java.nio.file.Path backupfile(File file) throws IOException {

		java.nio.file.Path backup = null;

		if (file != null && file.exists()) {
			// The copy replaces any earlier .bak file. A null or missing input returns null.
			File backupFile = new File(file.getAbsolutePath() + ".bak");
			backup = Files.copy(file.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			if (!backupFile.exists()) {
				return null;
			}
			backup = backup.toAbsolutePath();
		}
		return backup;
	}
	
	/*
	 * Restore given .bak backup file to original file 
	 * Will strip the trailing ".bak" from the file name of called on.
	 */
	public static java.nio.file.Path restorefileFromBackup(File bakfile) throws IOException {

		java.nio.file.Path restore = null;

		if (bakfile != null && bakfile.exists()) {
			String bakfilePath = bakfile.getAbsolutePath();
			// The name must contain .bak, and everything from its last occurrence onward is cut.
			// So /d/notes.html.bak restores to /d/notes.html and overwrites that file.
			String restoreFilePath = bakfilePath.substring(0, bakfilePath.lastIndexOf(".bak"));
			File restoreFile = new File(restoreFilePath);
			restore = Files.copy(bakfile.toPath(), restoreFile.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			if (!restoreFile.exists()) {
				return null;
			}
			restore = restore.toAbsolutePath();
		}
		return restore;
	}
	
	public static String readFile(File file) throws Exception {
		String result = null;
		if (file != null && file.exists()) {
			StringBuilder out = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
				String line = null;
				while ((line = reader.readLine()) != null) {
					// A platform line separator is added after every line, including the last, so
					// a file without a trailing newline gains one. A null or missing file gives
					// null.
					out.append(line).append(System.lineSeparator());
				}
				result = out.toString();
			}
		}
		return result;
	}
	
    /*
     * Handle PLugin URL paths that potentially contain invalid characters such as spaces.
     * Perform all needed conversions from URI, File, URL 
     */
    public static URL convertAndSanitizePluginURLPath(String urlPath) throws Exception {
    	
        URL sanatizedLocURL = null;
		// Take any raw file/directory, normalize it (replacing %20 etc. and then create a parsed complete path
		// to allow for getFile() to return a fully escaped version (%20 etc.) of the path
		URI rawJarLoc = new URI(urlPath);
		URL rawFileURL;
		// toFileURL turns a bundle URL into a local file URL, which may mean the content is first
		// copied out to disk.
		rawFileURL = FileLocator.toFileURL(rawJarLoc.toURL());
		String theFullPath = rawFileURL.getFile();
		// File.toURI percent-encodes characters such as spaces before the second conversion, so /a
		// b/x.jar becomes file:/a%20b/x.jar.
		URI escapedPath = new File(theFullPath).toURI();	// replace invalid chars if needed
		sanatizedLocURL = FileLocator.toFileURL(escapedPath.toURL());	
    	return sanatizedLocURL;
    }
	
}
