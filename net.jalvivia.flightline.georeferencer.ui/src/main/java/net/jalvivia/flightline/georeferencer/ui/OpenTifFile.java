/*
 * Asks the user for a file and loads it in a background job. Files ending in ".umap" go to the
 * Activator's map loader, and every other file is treated as a TIFF. A TIFF with a matching ".tfw"
 * world file beside it opens directly as a flightline map. Without one, the image is loaded, the
 * georeferencing perspective is shown and the image opens in the georeferencing editor. init must
 * run before run, because loadTiff reads the stored window, and all page changes are handed to the
 * display thread.
 */
package net.jalvivia.flightline.georeferencer.ui;

import java.io.File;
import java.io.IOException;

import net.jalvivia.flightline.georeferencer.ui.internal.ReferenceController;
import net.jalvivia.flightline.georeferencer.ui.internal.TifEditorInput;
import net.jalvivia.udig.ui.PlatformGIS;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.geotools.factory.FactoryConfigurationError;
import org.geotools.feature.SchemaException;

public class OpenTifFile implements IWorkbenchWindowActionDelegate {
    /**
     * Set by init and read later from the job's worker thread in loadTiff; it is null until the
     * workbench calls init.
     */
    private IWorkbenchWindow window;
    
    public OpenTifFile() {
    }

    public void dispose() {
    }

    public void init(IWorkbenchWindow window) {
        this.window = window;
    }

    public void run(IAction action) {
        // The dialog runs on the UI thread and returns null when the user cancels, so nothing is
        // scheduled in that case.
        final String filename = promptForFile();

        if (filename == null || "".equals(filename)) {
            return;
        }            
        
        // Loading runs off the UI thread, and any exception is turned into an ERROR status instead
        // of escaping, so the job framework reports the failure.
        Job job = new Job("Loading File"){
            @Override
            protected IStatus run( IProgressMonitor monitor ) {
                monitor.beginTask("Loading File", IProgressMonitor.UNKNOWN);
                try {
                    // The check ignores case, so "AREA.UMAP" also goes to loadUmap; every other
                    // name, including files picked under "All files", is treated as a TIFF.
                    if (filename.toLowerCase().endsWith(".umap"))//$NON-NLS-1$
                        Activator.getDefault().loadUmap(filename, monitor);
                    else {
                        loadTiff(filename, monitor);
                    }
                } catch (Exception e) {
                    String msg="Unable to load file.";
                    return new Status(IStatus.ERROR, "net.jalvivia.flightline.georeferencer.ui", //$NON-NLS-1$
                            IStatus.OK, msg, e);
                } finally {
                    monitor.done();
                }
                return Status.OK_STATUS;
            }
        };
        job.setUser(true);
        job.schedule();
    }

    private void loadTiff(final String filename, IProgressMonitor monitor) throws PartInitException,
            IOException, FactoryConfigurationError, SchemaException {
        String base = stripExt(filename);

        // The world file shares the image's base name, so "/data/area.tif" is checked against
        // "/data/area.tfw"; this ".tfw" suffix is matched with exact case.
        File tfw = new File(base+".tfw"); //$NON-NLS-1$
        if (tfw.exists()) {
            // With a world file the TIFF is already georeferenced, so no image or reference
            // controller is passed to the editor input.
            Activator.getDefault().createAndOpenFlightlineMap(window, new TifEditorInput(filename,null,null), monitor);
            
        } else {
            // loadTiff can be given no monitor, so a do-nothing monitor is used to keep the later
            // beginTask and done calls valid.
            if (monitor == null) {
                monitor = new NullProgressMonitor();
            }
            monitor.beginTask("Loading TIFF Image", IProgressMonitor.UNKNOWN);
            try{
                final Image image = new Image(PlatformUI.getWorkbench().getDisplay(), filename);
    
                // 6 references, one for each point of the Georeferencing view
                final ReferenceController referenceController = new ReferenceController(6);
    
                //switch perspectives
                String current = window.getActivePage().getPerspective().getId();
                // The switch only happens when another perspective is active, and it runs
                // synchronously so it finishes before the editor is opened.
                if ( !"net.jalvivia.flightline.georeferencer.ui.internal.georeferencingPerspective".equals(current) ){
                    final IPerspectiveDescriptor geoRefPerspective = window.getWorkbench()
                        .getPerspectiveRegistry().findPerspectiveWithId(
                                "net.jalvivia.flightline.georeferencer.ui.internal.georeferencingPerspective");
                    PlatformGIS.syncInDisplayThread(new Runnable(){
        
                        public void run() {
                            window.getActivePage().setPerspective(geoRefPerspective);
                        }});
                }
                
                final IEditorInput input = new TifEditorInput(filename, image, referenceController);
                PlatformGIS.syncInDisplayThread(new Runnable(){
    
                    public void run() {
                        try {
                            window.getActivePage().openEditor(input,
                                    "net.jalvivia.flightline.georeferencer.ui.editor");
                        } catch (PartInitException e) {
                            // Runnable.run cannot throw the checked PartInitException, so it is
                            // wrapped as the cause of an unchecked exception.
                            throw (RuntimeException) new RuntimeException().initCause(e);
                        }
                    }});
            } finally{
                monitor.done();
            }
        }
    }

    private String stripExt(String filename) {
        int index = filename.lastIndexOf('.');
        // An index of 0 means the only dot starts the name, as in ".tif", so the name is kept
        // whole instead of becoming empty.
        if (index > 0) {
            return filename.substring(0, index);
        }
        return filename;
    }

    private String promptForFile() {
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

        FileDialog dialog = new FileDialog(shell, SWT.OPEN);

        String sep = ";"; //$NON-NLS-1$
        String[] filterNames = new String[] { "TIFF and Flightline Maps (*.tif, *.umap)", //$NON-NLS-1$ 
                "TIFF (*.tif)", //$NON-NLS-1$ 
                "FlightLine Map (*.umap)", "All files (*.*)" }; //$NON-NLS-1$ //$NON-NLS-2$

        // Each entry pairs with the filterNames entry at the same index; the first joins two
        // patterns with ";" so that both file types are listed together.
        String[] filterExtensions = new String[] { "*.tif" + sep + "*.umap", "*.tif", "*.umap", "*.*" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

        dialog.setFilterNames(filterNames);
        dialog.setFilterExtensions(filterExtensions);
        dialog.setText("Open a TIFF or FlightLine Map"); //$NON-NLS-1$

        return dialog.open();
    }

    public void selectionChanged(IAction action, ISelection selection) {
    }
}
