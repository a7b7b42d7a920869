/*
 * Checks the Create FlightLine Map action, from a georeferenced TIFF to an opened map. Its enabled
 * state is checked inside sync on the display thread, both before and after an image reference
 * editor opens on the TIFF. The action then runs from the test thread, and the editor it opens is
 * checked for its map, perspective and layers.
 */
package net.jalvivia.flightline.editor.ui.internal;

import static net.jalvivia.flightline.editor.ui.WorkbenchRunner.page;
import static net.jalvivia.flightline.editor.ui.WorkbenchRunner.sync;
import static net.jalvivia.flightline.editor.ui.WorkbenchRunner.tiff;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import net.jalvivia.flightline.editor.ui.WorkbenchRunner;
import net.jalvivia.flightline.georeferencer.ui.internal.ImageReferenceEditor;
import net.jalvivia.flightline.georeferencer.ui.internal.ReferenceController;
import net.jalvivia.flightline.georeferencer.ui.internal.TifEditorInput;
import net.jalvivia.udig.project.internal.Layer;
import net.jalvivia.udig.project.internal.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/** Create FlightLine Map: from the image in the image reference editor to a map to digitise on. */
@RunWith(WorkbenchRunner.class)
public class CreateFlightlineMapTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void referencedImageBecomesAMapWithLinesAndPoints() throws Exception {
        // true adds a world file, so the image has a location.
        final File tif = tiff(dir.getRoot(), "digitised", true);
        final CreateFlightlineMap create = new CreateFlightlineMap();
        final Action action = new Action() {
        };
        IEditorInput input = sync(new Callable<IEditorInput>() {
            public IEditorInput call() throws Exception {
                // All tests share one workbench, so editors left by earlier tests are closed
                // without save prompts before the disabled state is checked.
                page().closeAllEditors(false);
                create.init(page().getWorkbenchWindow());
                create.selectionChanged(action, null);
                assertFalse(page().getActiveEditor() instanceof ImageReferenceEditor);
                assertFalse(action.isEnabled());
                Image image = new Image(Display.getCurrent(), tif.getPath());
                IEditorInput input = new TifEditorInput(tif.getPath(), image, new ReferenceController(6));
                page().openEditor(input, ImageReferenceEditor.ID);
                // With the reference editor now active, the same call has to enable the action.
                create.selectionChanged(action, null);
                assertTrue(action.isEnabled());
                return input;
            }
        });

        // Called from the test thread, outside sync.
        create.createAndOpenFlightlineMap(page().getWorkbenchWindow(), input, null);
        // The point shapefile is written beside the TIFF, named after it with "-points".
        assertTrue(new File(dir.getRoot(), "digitised-points.shp").exists());
        Map map = sync(new Callable<Map>() {
            public Map call() throws Exception {
                return (Map) page().getActiveEditor().getAdapter(Map.class);
            }
        });
        assertEquals("digitised", map.getName());
        assertEquals(FlightlinePerspective.ID, page().getPerspective().getId());
        List<Layer> layers = map.getLayersInternal();
        // Expected order is the image, then the line map graphic, then the point layer, which is
        // also the edit layer.
        assertEquals(3, layers.size());
        assertTrue(layers.get(0).getID().getPath().endsWith("digitised.tif"));
        assertEquals(LineMapgraphic.ID, layers.get(1).getID().getRef());
        assertTrue(layers.get(2).getID().getPath().endsWith("digitised-points.shp"));
        assertSame(layers.get(2), map.getEditManagerInternal().getEditLayer());
    }
}
