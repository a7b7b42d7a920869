/*
 * Checks the georeferencing of a TIFF that has no world file, through the ImageReferenceEditor and
 * GeoreferencingView in a running workbench. Each test first calls open. open runs OpenTifFile's
 * private loadTiff by reflection on the test thread, then on the display thread stores the active
 * editor and the view in the shared fields. The tests then send SWT events and text to the view's
 * private widgets, fetched with WorkbenchRunner.field. They read the results back from the
 * ReferenceController adapted from the editor input. Widget work goes through sync because SWT
 * widgets may only be touched on the display thread, and closeUnsaved drops the editors after each
 * test.
 */
package net.jalvivia.flightline.georeferencer.ui;

import static net.jalvivia.flightline.editor.ui.WorkbenchRunner.field;
import static net.jalvivia.flightline.editor.ui.WorkbenchRunner.page;
import static net.jalvivia.flightline.editor.ui.WorkbenchRunner.sync;
import static net.jalvivia.flightline.editor.ui.WorkbenchRunner.tiff;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import net.jalvivia.flightline.editor.ui.WorkbenchRunner;
import net.jalvivia.flightline.georeferencer.ui.internal.GeoreferencingView;
import net.jalvivia.flightline.georeferencer.ui.internal.ImageReferenceEditor;
import net.jalvivia.flightline.georeferencer.ui.internal.Reference;
import net.jalvivia.flightline.georeferencer.ui.internal.ReferenceController;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/** Georeferencing a TIFF that has no world file: the editor, the reference points and the CRSs. */
@RunWith(WorkbenchRunner.class)
public class GeoreferencingTest {

    /**
     * The background expected on a coordinate field whose text cannot be read.
     */
    private static final RGB PINK = new RGB(225, 175, 175);

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Set by open on the display thread and read by the test bodies.
     */
    private ImageReferenceEditor editor;

    private GeoreferencingView view;

    /** Opens the TIFF as OpenTifFile's loading job does, off the display thread. */
    private void open( String name ) throws Exception {
        OpenTifFile action = new OpenTifFile();
        action.init(page().getWorkbenchWindow());
        // loadTiff is private, so it is reached by reflection and called with a null progress
        // monitor.
        Method load = OpenTifFile.class.getDeclaredMethod("loadTiff", String.class, IProgressMonitor.class);
        load.setAccessible(true);
        load.invoke(action, tiff(dir.getRoot(), name, false).getPath(), null);
        sync(new Callable<Object>() {
            public Object call() throws Exception {
                // Read on the display thread, since the active editor and the views belong to the
                // workbench UI.
                editor = (ImageReferenceEditor) page().getActiveEditor();
                view = (GeoreferencingView) page().findView(GeoreferencingView.ID);
                return null;
            }
        });
    }

    /** The edited images are closed unsaved, so no later test is asked to save them. */
    @After
    public void closeUnsaved() throws Exception {
        sync(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // false closes without a save prompt, which would otherwise block the display
                // thread.
                return page().closeAllEditors(false);
            }
        });
    }

    private ReferenceController controller() {
        // The controller that holds the reference points and CRSs is obtained through the editor
        // input's adapter.
        return (ReferenceController) editor.getEditorInput().getAdapter(ReferenceController.class);
    }

    @Test
    public void tiffWithoutWorldFileOpensForReferencing() throws Exception {
        // Shown from another perspective, as after opening a FlightLine map.
        sync(new Callable<Object>() {
            public Object call() throws Exception {
                // Starts from the FlightLine perspective, so the assertion below shows that
                // opening the TIFF switches away from it.
                page().setPerspective(page().getWorkbenchWindow().getWorkbench().getPerspectiveRegistry()
                        .findPerspectiveWithId("net.jalvivia.flightline.editor.ui.internal.flightlinePerspective"));
                return null;
            }
        });
        open("plain");
        assertEquals("plain.tif", editor.getPartName());
        // The image adapted from the input must have the generated TIFF's width of 40 pixels.
        assertEquals(40, ((Image) editor.getEditorInput().getAdapter(Image.class)).getBounds().width);
        assertEquals("net.jalvivia.flightline.georeferencer.ui.internal.georeferencingPerspective",
                page().getPerspective().getId());
        assertNotNull(view);
    }

    @Test
    public void clickAndLonLatSetAReferencePoint() throws Exception {
        open("points");
        sync(new Callable<Object>() {
            public Object call() throws Exception {
                // Selecting button 1 and then firing its Selection event makes reference 1 the one
                // a canvas click places; setSelection alone sends no event.
                Button[] points = field(view, "iconButtons");
                points[1].setSelection(true);
                points[1].notifyListeners(SWT.Selection, new Event());
                // A left click at pixel (12,7) on the canvas becomes the pixel point of reference
                // 1.
                Event click = new Event();
                click.button = 1;
                click.x = 12;
                click.y = 7;
                editor.getSwtCanvas().notifyListeners(SWT.MouseDown, click);
                Reference reference = controller().getReference(1);
                assertEquals(new java.awt.Point(12, 7), reference.getPoint());
                // Placing a pixel alone leaves the editor clean; typing a coordinate below makes
                // it dirty.
                assertFalse(editor.isDirty());

                Text[] lon = field(view, "xText");
                Text[] lat = field(view, "yText");
                // Degrees, minutes and seconds with a west hemisphere: -(45 + 30/60 + 36/3600) =
                // -(45 + 0.5 + 0.01) = -45.51.
                lon[1].setText("45W30 36");
                // A plain decimal is taken as degrees, 49.25.
                lat[1].setText("49.25");
                assertEquals(-45.51, reference.getCoordinate().x, 1e-9);
                assertEquals(49.25, reference.getCoordinate().y, 1e-9);
                assertTrue(editor.isDirty());

                // Not a number, and minutes of 60 or more: the field turns pink, the value is unset.
                for( String bad : new String[]{"abc", "49 75 0"} ) {
                    // "abc" does not parse, and "49 75 0" has 75 minutes, so both texts are
                    // rejected.
                    lat[1].setText(bad);
                    assertEquals(bad, PINK, lat[1].getBackground().getRGB());
                    // A rejected text leaves the latitude NaN rather than the previous 49.25.
                    assertTrue(bad, Double.isNaN(reference.getCoordinate().y));
                }
                // Only the field with bad text turns pink; the longitude field keeps its own
                // background.
                assertFalse(PINK.equals(lon[1].getBackground().getRGB()));
                return null;
            }
        });
    }

    @Test
    public void chosenOutputCRSIsShownByName() throws Exception {
        open("crs");
        // The button is fetched on the display thread and kept final for chooseCRS.
        final Button change = sync(new Callable<Button>() {
            public Button call() throws Exception {
                return field(view, "outputCRSButton");
            }
        });
        // A code typed and then cancelled changes nothing.
        chooseCRS(change, "32611", "Cancel");
        // Cancel leaves the output CRS at WGS 84, shown by name, and leaves the editor clean.
        sync(new Callable<Object>() {
            public Object call() throws Exception {
                assertEquals("WGS 84", ((Label) field(view, "outputCRSLabel")).getText());
                assertFalse(editor.isDirty());
                return null;
            }
        });
        // The code 32610 applied with OK must show as WGS 84 / UTM zone 10N in both the label and
        // the controller.
        chooseCRS(change, "32610", "OK");
        sync(new Callable<Object>() {
            public Object call() throws Exception {
                assertEquals("WGS 84 / UTM zone 10N", ((Label) field(view, "outputCRSLabel")).getText());
                assertEquals("WGS 84 / UTM zone 10N", controller().getOutputCRS().getName().getCode());
                // Only the output CRS changes; the input CRS label keeps WGS 84.
                assertEquals("WGS 84", ((Label) field(view, "inputCRSLabel")).getText());
                assertTrue(editor.isDirty());
                return null;
            }
        });
    }

    /** Opens the chooser from the button, types the code and closes it with the named button. */
    private static void chooseCRS( final Button change, final String code, final String close ) throws Exception {
        // The chooser is a blocking dialog: it is opened from a later event, then filled in here.
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                // Runs later on the display thread, where the dialog's open blocks in its own
                // event loop; that loop still serves the sync calls below.
                change.notifyListeners(SWT.Selection, new Event());
            }
        });
        Shell chooser = null;
        // Polls every 100 ms until a shell holding a JFace Dialog appears, with no limit on how
        // long it waits.
        while( chooser == null ) {
            Thread.sleep(100);
            chooser = sync(new Callable<Shell>() {
                public Shell call() throws Exception {
                    for( Shell shell : Display.getDefault().getShells() ) {
                        // JFace stores the Dialog as its shell's data, which tells the chooser
                        // apart from the workbench window's shell.
                        if (shell.getData() instanceof Dialog) {
                            return shell;
                        }
                    }
                    return null;
                }
            });
        }
        // Copied into a final local so the anonymous Callable can use it.
        final Shell shell = chooser;
        sync(new Callable<Object>() {
            public Object call() throws Exception {
                ((Text) find(shell, Text.class, null)).setText(code);
                // Finds the button labelled with close, such as "OK" or "Cancel", and fires its
                // Selection event as a click would.
                find(shell, Button.class, close).notifyListeners(SWT.Selection, new Event());
                return null;
            }
        });
    }

    /** The first control of the type under the composite, with the text if one is given. */
    private static Control find( Composite parent, Class< ? > type, String text ) {
        for( Control child : parent.getChildren() ) {
            // A given text is compared with the Button's text, so text is used only with type
            // Button; a null text matches the first control of the type.
            if (type.isInstance(child) && (text == null || text.equals(((Button) child).getText()))) {
                return child;
            }
            // Depth-first: a child's subtree is searched before the child's later siblings.
            if (child instanceof Composite) {
                Control found = find((Composite) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no control under the composite matches.
        return null;
    }
}
