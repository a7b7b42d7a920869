/*
 * An Eclipse editor part that shows a TIF editor input on an SWTImageCanvas and saves its
 * reference points through a ReferenceController. init names the part after the file, and
 * createPartControl gets the controller and image from the input's adapters. Save, focus, dispose
 * and the mouse-listener methods use the canvas or controller, so they need createPartControl to
 * have run first. One static selection provider, shared by every open instance, publishes the
 * controller as the workbench selection on creation and on each focus. Saving passes the image
 * size and file name to the controller, then clears the dirty flag, which fires a property change
 * on the UI thread.
 */
package net.jalvivia.flightline.georeferencer.ui.internal;

import java.util.ArrayList;
import java.util.List;

import net.jalvivia.flightline.georeferencer.ui.SWTImageCanvas;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.operation.TransformException;
import org.opengis.spatialschema.geometry.MismatchedDimensionException;

/**
 * An editor for looking at images and setting reference points.
 * <p>
 * This is where we get the ReferenceController from the input and assemble the
 * various pieces.
 */
public class ImageReferenceEditor extends EditorPart {

    public final static String ID = "net.jalvivia.flightline.georeferencer.ui.editor"; //$NON-NLS-1$

    private SWTImageCanvas swtCanvas;

    /**
     * Static, so every editor instance shares it; its selection is whichever instance's controller
     * was selected last.
     */
    private static ISelectionProvider selectionProvider = new SelectionProvider();

    private ReferenceController referenceController;

    private boolean dirty = false;

    private static class SelectionProvider implements ISelectionProvider {
        List<ISelectionChangedListener> listeners = new ArrayList<ISelectionChangedListener>();

        ISelection selection = StructuredSelection.EMPTY;

        public void addSelectionChangedListener( ISelectionChangedListener listener ) {
            listeners.add(listener);
        }

        public void removeSelectionChangedListener( ISelectionChangedListener listener ) {
            listeners.remove(listener);
        }

        public ISelection getSelection() {
            return selection;
        }

        /**
         * The selection is stored first and then each listener is notified through SafeRunner, so
         * an exception in one listener is handled by the platform and the others still get the
         * event.
         */
        public void setSelection( ISelection selection ) {
            this.selection = selection;
            final SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
            for( final ISelectionChangedListener listener : listeners ) {
                SafeRunner.run(new SafeRunnable() {

                    public void run() throws Exception {
                        listener.selectionChanged(event);
                    }
                });
            }
        }

    }

    /**
     * Saves the reference controller's data into a world and .prj file 
     * using the base name of the tif file.
     */
    public void doSave( IProgressMonitor monitor ) {
        // The input must be a TifEditorInput, or the cast throws ClassCastException; the image
        // bounds give the pixel size that the world file is computed from.
        TifEditorInput input = (TifEditorInput) getEditorInput();
        final Image image = input.getImage();
        int imageHeight = image.getBounds().height;
        int imageWidth = image.getBounds().width;
        String filename = input.getFilename();
        try{
            // Checked exceptions are wrapped in RuntimeException, so a failed save skips
            // setDirty(false) and the editor stays dirty.
            referenceController.save( filename, imageWidth, imageHeight );
            setDirty(false);
        } catch( MismatchedDimensionException e ) {
            throw (RuntimeException) new RuntimeException().initCause(e);
        } catch( TransformException e ) {
            throw (RuntimeException) new RuntimeException().initCause(e);
        } catch( FactoryException e ) {
            throw (RuntimeException) new RuntimeException().initCause(e);
        }
    }

    public void doSaveAs() {
    }

    public void init( IEditorSite site, IEditorInput input ) throws PartInitException {
        setSite(site);
        setInput(input);
        String filename = ((TifEditorInput) input).getFilename();
        // For "/data/scan.tif" with separator "/", i is 5 and the part name is "scan.tif"; with no
        // separator, i is -1 and substring(0) keeps the whole name.
        int i = filename.lastIndexOf(System.getProperty("file.separator"));
        setPartName(filename.substring(i + 1));
    }

    public boolean isDirty() {
        return dirty;
    }

    void setDirty( boolean dirty ) {
        // Returning when nothing changes avoids firing redundant PROP_DIRTY events.
        if( dirty == this.dirty ) {
            return;
        }
        this.dirty = dirty;
        // asyncExec runs the notification later on the UI thread, so the property change is not
        // fired before setDirty returns.
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                firePropertyChange(IEditorPart.PROP_DIRTY);
            }
        });
    }

    public boolean isSaveAsAllowed() {
        return false;
    }

    public void createPartControl( Composite parent ) {
        // The controller is fetched before the canvas is built because the canvas constructor
        // takes it.
        this.referenceController = getEditorInput().getAdapter(
                ReferenceController.class);
        swtCanvas = new SWTImageCanvas(parent, this.referenceController);
        swtCanvas.setSourceImage(getEditorInput().getAdapter(Image.class));


        // The provider is registered before the first select so the site sees this editor's
        // selection at once.
        getSite().setSelectionProvider(selectionProvider);
        select(referenceController);
    }

    private void select( Object object ) {
        selectionProvider.setSelection(new StructuredSelection(object));
    }

    public void setFocus() {
        // Reselecting on focus makes the shared provider report this editor's controller when the
        // user switches between open editors.
        select(referenceController);
        swtCanvas.setFocus();
    }

    @Override
    public void dispose() {
        // The canvas is disposed before the part's own disposal.
        swtCanvas.dispose();
        super.dispose();
    }

    public SWTImageCanvas getSwtCanvas() {
        return swtCanvas;
    }

    public void addMouseListener( MouseListener mouseListener ) {
        swtCanvas.addMouseListener(mouseListener);
    }

    public void removeMouseListener( MouseListener mouseListener ) {
        swtCanvas.removeMouseListener(mouseListener);
    }

}
