/*
 * Asks the user for a save path, derives a feature typename from the chosen file name, and creates
 * a new point shapefile at that file's URL through FlightlineEditorPlugin.createNewShapefile. The
 * typename is the file name with its directory and last extension removed.
 */
package net.jalvivia.flightline.editor.ui.internal;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import net.jalvivia.flightline.editor.ui.FlightlineEditorPlugin;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.geotools.factory.FactoryConfigurationError;
import org.geotools.feature.SchemaException;

/**
 * Prompts for a save location and creates a new point shapefile there.
 */
public class CreatePointShapefileAction implements
		IWorkbenchWindowActionDelegate {

	private IWorkbenchWindow window;
	
	public void dispose() {
		// no op
	}

	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	public void run(IAction action) {
		String filename = promptForFile();
		// A cancelled dialog returns null, and nothing is created.
		if (filename == null || "".equals(filename)) return;
		/* guess a typename by getting the filename and stripping extension */
		int start = filename.lastIndexOf(System.getProperty("file.separator"));
		int end = filename.lastIndexOf('.');
		// With no '.' after the last separator, the name runs to the end: "/data/run.shp" gives
		// start 5, end 9 and typename "run", while "/data/v1.2/pts" gives end 7 ≤ start 10, so
		// typename "pts".
		if (end <= start) end = filename.length();
		String typename = filename.substring(start+1, end);
		
		URL url;
		try {
			url = new File(filename).toURL();
		} catch (MalformedURLException e) {
			// Checked failures are rethrown unchecked with the original cause attached.
			throw (RuntimeException) new RuntimeException().initCause(e);
		}
		
		try {
			// The progress monitor is a no-op, so creation reports no progress to the user.
			FlightlineEditorPlugin.createNewShapefile(url, typename, new NullProgressMonitor());
		} catch (IOException e) {
			throw (RuntimeException) new RuntimeException().initCause(e);
		} catch (FactoryConfigurationError e) {
			throw (RuntimeException) new RuntimeException().initCause(e);
		} catch (SchemaException e) {
			throw (RuntimeException) new RuntimeException().initCause(e);
		}
	}

	private String promptForFile() {
        // The dialog is parented on the workbench's active window shell, not on the window passed
        // to init.
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        FileDialog dialog = new FileDialog(shell, SWT.SAVE);
        // Each filter name pairs by index with the extension at the same position in filterExts.
        String[] filterNames = new String[]{"Shapefiles (*.shp)", "All files (*.*)"};
        String[] filterExts = new String[]{"*.shp", "*.*"};
        dialog.setFilterNames(filterNames);
        dialog.setFilterExtensions(filterExts);
        dialog.setText("Save New Shapefile");
        return dialog.open();
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

}
