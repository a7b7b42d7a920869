/*
 * Checks, inside the workbench, that the Point view writes a point's edits to the store when
 * another point is shown. A log listener collects every exception the workbench logs while the
 * test runs. A view is first opened, typed into and closed before any map exists. A FlightLine map
 * is then built from a temporary TIFF, and two points are added to its edit layer. The test
 * selects each point in turn, then checks the stored attributes and that nothing was logged.
 */
package net.jalvivia.flightline.editor.ui.internal;

import static net.jalvivia.flightline.editor.ui.WorkbenchRunner.field;
import static net.jalvivia.flightline.editor.ui.WorkbenchRunner.page;
import static net.jalvivia.flightline.editor.ui.WorkbenchRunner.sync;
import static net.jalvivia.flightline.editor.ui.WorkbenchRunner.tiff;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jalvivia.flightline.editor.ui.WorkbenchRunner;
import net.jalvivia.flightline.georeferencer.ui.Activator;
import net.jalvivia.flightline.georeferencer.ui.internal.TifEditorInput;
import net.jalvivia.udig.project.internal.Layer;
import net.jalvivia.udig.project.internal.Map;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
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

/** The Point view: the point shown, its edits saved when another point is shown. */
@RunWith(WorkbenchRunner.class)
public class PointViewTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void editsAreSavedWhenAnotherPointIsShown() throws Exception {
        // The workbench logs what the view's listeners throw.
        final List<Throwable> thrown = new CopyOnWriteArrayList<Throwable>();
        // Records only statuses that carry an exception, so plain log messages do not fail the
        // test.
        ILogListener log = new ILogListener() {
            public void logging( IStatus status, String plugin ) {
                if (status.getException() != null) {
                    thrown.add(status.getException());
                }
            }
        };
        Platform.addLogListener(log);
        // In a fresh view, typing before any point is shown changes nothing; a closed view follows
        // no map.
        final PointView closed = sync(new Callable<PointView>() {
            public PointView call() throws Exception {
                // Shown, hidden and shown again, so the text typed below goes into a second
                // instance of the view, which is then closed.
                PointView view = (PointView) page().showView(PointView.ID);
                page().hideView(view);
                view = (PointView) page().showView(PointView.ID);
                ((Text) field(view, "pointNumberText")).setText("1");
                page().hideView(view);
                return view;
            }
        });
        File tif = tiff(dir.getRoot(), "pointview", true);
        Activator.getDefault().createAndOpenFlightlineMap(page().getWorkbenchWindow(),
                new TifEditorInput(tif.getPath(), null, null), null);
        // The map editor opened above must not be picked up by the already closed view, so its
        // mapEditor field is still null.
        assertNull(field(closed, "mapEditor"));

        final Map map = (Map) page().getActiveEditor().getAdapter(Map.class);
        // The edit layer is the point layer, which createAndOpenFlightlineMap sets as the edit
        // layer and locks.
        final Layer layer = map.getEditManagerInternal().getEditLayer();
        FeatureStore store = layer.getResource(FeatureStore.class, null);
        FeatureCollection added = FeatureCollections.newCollection();
        // For i = 1 the latitude is 49.9 - 0.1 = 49.8, and for i = 2 it is 49.7. The last value,
        // "1" or "2", is the point number the view is expected to show.
        for( int i = 1; i <= 2; i++ ) {
            added.add(store.getSchema().create(new Object[]{
                    new GeometryFactory().createPoint(new Coordinate(-122.9, 49.9 - i / 10.0)), 1, 0, "", "", "" + i}));
        }
        store.addFeatures(added);
        FeatureIterator it = store.getFeatures().features();
        // first and second follow the store's iteration order, and the saved feature is later read
        // as the first one in that same order.
        final Feature first = it.next();
        final Feature second = it.next();
        sync(new Callable<Object>() {
            public Object call() throws Exception {
                PointView view = (PointView) page().showView(PointView.ID);
                map.getEditManagerInternal().setEditFeature(first, layer);
                Text number = field(view, "pointNumberText");
                assertEquals("1", number.getText());
                // Neither edit is written yet; showing the second point below is what triggers the
                // save.
                number.setText("7");
                ((Text) field(view, "xText")).setText("abc");
                map.getEditManagerInternal().setEditFeature(second, layer);
                // The number field now shows the second point's value, so the view has switched
                // points.
                assertEquals("2", number.getText());
                return null;
            }
        });
        // The number is saved; the unparsable longitude leaves the point where it was.
        Feature saved = store.getFeatures().features().next();
        assertEquals("7", saved.getAttribute("pnt_no"));
        // The longitude stays at the -122.9 given when the point was added, because "abc" cannot
        // be parsed.
        assertEquals(-122.9, ((Point) saved.getAttribute("the_geom")).getX(), 1e-9);
        Platform.removeLogListener(log);
        // Comparing the list's text to "[]" puts any logged exceptions into the failure message.
        assertEquals("[]", thrown.toString());
    }
}
