/*
 * Checks the Line view's Apply button on a new FlightLine map. The test opens a map for a
 * georeferenced TIFF and adds three points to its edit layer. On the display thread it opens the
 * view, makes the first point the edit feature, fills the view's fields through reflection and
 * fires Apply twice. points() reads the store back afterwards.
 */
package net.jalvivia.flightline.editor.ui.internal;

import static net.jalvivia.flightline.editor.ui.WorkbenchRunner.field;
import static net.jalvivia.flightline.editor.ui.WorkbenchRunner.page;
import static net.jalvivia.flightline.editor.ui.WorkbenchRunner.sync;
import static net.jalvivia.flightline.editor.ui.WorkbenchRunner.tiff;
import static org.junit.Assert.assertEquals;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.jalvivia.flightline.editor.ui.WorkbenchRunner;
import net.jalvivia.flightline.georeferencer.ui.Activator;
import net.jalvivia.flightline.georeferencer.ui.internal.TifEditorInput;
import net.jalvivia.udig.project.internal.Layer;
import net.jalvivia.udig.project.internal.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.geotools.data.FeatureStore;
import org.geotools.feature.Feature;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureCollections;
import org.geotools.feature.FeatureIterator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/** The Line view: Apply sets the checked attributes on every point of the selected point's line. */
@RunWith(WorkbenchRunner.class)
public class LineViewTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private FeatureStore store;

    /** The points as "line_id/pnt_no roll_no overlay". */
    private List<String> points() throws Exception {
        List<String> result = new ArrayList<String>();
        FeatureIterator it = store.getFeatures().features();
        while( it.hasNext() ) {
            Feature f = it.next();
            result.add(f.getAttribute("line_id") + "/" + f.getAttribute("pnt_no") + " " + f.getAttribute("roll_no") + " "
                    + f.getAttribute("overlay"));
        }
        return result;
    }

    @Test
    public void applySetsTheCheckedAttributesOnTheSelectedLine() throws Exception {
        File tif = tiff(dir.getRoot(), "lines", true);
        // Runs on the test thread and leaves the new map as the active editor.
        Activator.getDefault().createAndOpenFlightlineMap(page().getWorkbenchWindow(),
                new TifEditorInput(tif.getPath(), null, null), null);
        final Map map = (Map) page().getActiveEditor().getAdapter(Map.class);
        final Layer layer = map.getEditManagerInternal().getEditLayer();
        store = layer.getResource(FeatureStore.class, null);
        FeatureCollection added = FeatureCollections.newCollection();
        for( int i = 1; i <= 3; i++ ) {
            added.add(store.getSchema().create(new Object[]{new GeometryFactory().createPoint(new Coordinate(-122.9, 49.9)),
                    i < 3 ? 1 : 2, 0, "", "", "" + i}));
        }
        store.addFeatures(added);
        final Feature selected = store.getFeatures().features().next();

        sync(new Callable<Object>() {
            public Object call() throws Exception {
                LineView view = (LineView) page().showView(LineView.ID);
                map.getEditManagerInternal().setEditFeature(selected, layer);
                // These names must match fields declared on LineView itself.
                Text roll = field(view, "rollText");
                Text overlay = field(view, "overlayText");
                Button rollChecked = field(view, "rollCheckbox");
                Button apply = field(view, "applyButton");
                roll.setText("12");
                overlay.setText("B");
                apply.notifyListeners(SWT.Selection, new Event());
                // Roll Number unchecked: only the overlay is set.
                rollChecked.setSelection(false);
                roll.setText("13");
                overlay.setText("C");
                apply.notifyListeners(SWT.Selection, new Event());
                return null;
            }
        });
        assertEquals(List.of("1/1 12 C", "1/2 12 C", "2/3  "), points());
    }
}
