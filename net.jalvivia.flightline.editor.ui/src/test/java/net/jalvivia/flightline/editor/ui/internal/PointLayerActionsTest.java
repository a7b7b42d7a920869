/*
 * Tests InterpolatePointsAction and CSVExport on maps built from shapefiles in a temporary folder.
 * points() writes FlightLine point files, other() writes a shapefile with a different schema, and
 * map() puts them in a map in the order given. One test runs interpolation on a selected map and
 * reads the result back from disk. The other gives both actions a table of selections and compares
 * their enabled states.
 */
package net.jalvivia.flightline.editor.ui.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jalvivia.flightline.editor.ui.Constants;
import net.jalvivia.flightline.editor.ui.FlightlineEditorPlugin;
import net.jalvivia.udig.catalog.CatalogPlugin;
import net.jalvivia.udig.catalog.IGeoResource;
import net.jalvivia.udig.project.ILayerListener;
import net.jalvivia.udig.project.LayerEvent;
import net.jalvivia.udig.project.internal.Layer;
import net.jalvivia.udig.project.internal.Map;
import net.jalvivia.udig.project.internal.Project;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.geotools.data.FeatureSource;
import org.geotools.data.FeatureStore;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.feature.AttributeType;
import org.geotools.feature.AttributeTypeFactory;
import org.geotools.feature.Feature;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureCollections;
import org.geotools.feature.FeatureType;
import org.geotools.feature.FeatureTypeBuilder;
import org.geotools.filter.Filter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Interpolate Points and Export CSV: the point layer they act on and the points interpolation adds. */
public class PointLayerActionsTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static final GeometryFactory GF = new GeometryFactory();

    /**
     * The same name always gives the same file URL, so a file written through the catalog can be
     * reopened directly.
     */
    private URL url( String name ) throws Exception {
        return new File(dir.getRoot(), name + ".shp").toURI().toURL();
    }

    /** A point shapefile holding points {line_id, pnt_no, x, y}, all of roll "7" and overlay "A". */
    private IGeoResource points( String name, Object[]... points ) throws Exception {
        IGeoResource resource = FlightlineEditorPlugin.createNewShapefile(url(name), name, null);
        FeatureStore store = (FeatureStore) resource.resolve(FeatureSource.class, null);
        FeatureType type = store.getSchema();
        FeatureCollection fc = FeatureCollections.newCollection();
        for( Object[] p : points ) {
            Point geom = GF.createPoint(new Coordinate((Integer) p[2], (Integer) p[3]));
            // Schema order: geometry, line id, interpolated 0, roll "7", overlay "A", point
            // number.
            fc.add(type.create(new Object[]{geom, p[0], 0, "7", "A", p[1]}));
        }
        store.addFeatures(fc);
        return resource;
    }

    /** A point shapefile whose schema is not the point schema (one "name" field). */
    private IGeoResource other() throws Exception {
        AttributeType geom = AttributeTypeFactory.newAttributeType("the_geom", Point.class, true, 0, null, null);
        AttributeType name = AttributeTypeFactory.newAttributeType("name", String.class);
        new ShapefileDataStore(url("other")).createSchema(FeatureTypeBuilder.newFeatureType(new AttributeType[]{geom, name}, "other"));
        // Opens the file through the catalog's service factory and takes the first resource of the
        // first service.
        return (IGeoResource) CatalogPlugin.getDefault().getServiceFactory().acquire(url("other")).get(0).members(null).get(0);
    }

    private Map map( IGeoResource... resources ) {
        Map map = new Map("map", new Project(dir.getRoot()));
        map.addLayers(Arrays.asList(resources), 0);
        return map;
    }

    @Test
    public void interpolatesMissingPointNumbersOnEachLineOfTheSelectedMap() throws Exception {
        IGeoResource resource = points("roll_points", new Object[]{2, "21", 5, 100}, new Object[]{1, "14", 4, 8},
                new Object[]{1, "x", 50, 50}, new Object[]{1, "15", 10, 10}, new Object[]{2, "20", 0, 100},
                new Object[]{1, "10", 0, 0});
        // The other layer comes first, so the action has to look for the point layer and not take
        // the first one.
        Map map = map(other(), resource);
        Layer layer = map.findLayer(resource.getIdentifier());
        final List<LayerEvent> events = new ArrayList<LayerEvent>();
        layer.addListener(new ILayerListener(){
            public void refresh( LayerEvent event ) {
                events.add(event);
            }
        });

        InterpolatePointsAction interpolate = new InterpolatePointsAction();
        IAction action = new Action(){};
        // The selection holds the map, not the layer.
        interpolate.selectionChanged(action, new StructuredSelection(map));
        assertTrue(action.isEnabled());
        interpolate.run(action);

        // read back from the files
        List<String> added = new ArrayList<String>();
        // A new ShapefileDataStore reads what was written to disk.
        Feature[] all = FlightlineEditorPlugin.getSortedFlightlines(new ShapefileDataStore(url("roll_points")).getFeatureSource(), Filter.NONE);
        for( Feature f : all ) {
            if (Integer.valueOf(1).equals(f.getAttribute(Constants.ATTR_INTERPOLATED))) {
                added.add(f.getAttribute(Constants.ATTR_LINE_ID) + "/" + f.getAttribute(Constants.ATTR_ROLL_NUMBER) + "/"
                        + f.getAttribute(Constants.ATTR_OVERLAY) + "/" + f.getAttribute(Constants.ATTR_POINT_NUMBER) + "/"
                        + f.getAttribute(Constants.ATTR_GEOM));
            }
        }
        // Between 10 at (0,0) and 14 at (4,8) three numbers are missing, placed at equal steps of
        // (1,2): 11 at (1,2), 12 at (2,4) and 13 at (3,6). Each copies roll 7 and overlay A from
        // its line. Nothing goes between 14 and 15, and "x" is not used as a number.
        assertEquals(Arrays.asList("1/7/A/11/POINT (1 2)", "1/7/A/12/POINT (2 4)", "1/7/A/13/POINT (3 6)"), added);
        // Six points written plus three added; the "x" point stays in the file.
        assertEquals(9, all.length);

        // one redraw over the new points instead of the store's change event
        assertEquals(1, events.size());
        assertEquals(LayerEvent.EventType.REFRESH, events.get(0).getType());
        // Envelope takes x1, x2, y1, y2, so x 1 to 3 and y 2 to 6 exactly bound the added points.
        assertEquals(new Envelope(1, 3, 2, 6), events.get(0).getNewValue());
        // Refresh is enabled again once the action is done.
        assertTrue(FlightlineEditorPlugin.isRefreshEnabled());
    }

    @Test
    public void bothActionsNeedExactlyOnePointLayerInTheSelection() throws Exception {
        IGeoResource points1 = points("a_points"), points2 = points("b_points"), other = other();
        Map none = map(other), one = map(other, points1), two = map(points1, points2);
        Layer layer1 = one.findLayer(points1.getIdentifier()), layer2 = two.findLayer(points2.getIdentifier());

        // Point layers in each selection: none, 0, 1, 2, 1, 1, 2, and 2 again (map one's layer
        // plus layer2).
        ISelection[] selections = {StructuredSelection.EMPTY, new StructuredSelection(none), new StructuredSelection(one),
                new StructuredSelection(two), new StructuredSelection(layer1),
                new StructuredSelection(new Object[]{layer1, none.getMapLayers().get(0)}),
                new StructuredSelection(new Object[]{layer1, layer2}), new StructuredSelection(new Object[]{one, layer2})};
        // Enabled only when the selection holds exactly one point layer, counting the point layers
        // of selected maps; a non-point layer beside it does not change the result.
        List<Boolean> expected = Arrays.asList(false, false, true, false, true, true, false, false);

        for( IWorkbenchWindowActionDelegate delegate : new IWorkbenchWindowActionDelegate[]{new InterpolatePointsAction(), new CSVExport()} ) {
            List<Boolean> enabled = new ArrayList<Boolean>();
            IAction action = new Action(){};
            for( ISelection selection : selections ) {
                delegate.selectionChanged(action, selection);
                enabled.add(action.isEnabled());
            }
            // The delegate's class name labels which action failed.
            assertEquals(delegate.getClass().getSimpleName(), expected, enabled);
        }
    }
}
