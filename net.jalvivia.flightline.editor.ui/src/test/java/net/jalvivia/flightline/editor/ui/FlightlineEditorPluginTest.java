/*
 * Checks the point schema produced for new shapefiles and the two orderings of
 * getSortedFlightlines. Each ordering test writes points into a fresh point shapefile through
 * pointSource, reads them back sorted, and compares the result as line/roll/point strings built by
 * order.
 */
package net.jalvivia.flightline.editor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jalvivia.udig.catalog.IGeoResource;

import org.geotools.data.FeatureSource;
import org.geotools.data.FeatureStore;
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

/** The point schema and the sorting rules the FlightLine jobs rest on. */
public class FlightlineEditorPluginTest {

    /**
     * Gives each test its own empty folder, so the fixed shapefile names used here never collide
     * between tests.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static final GeometryFactory GF = new GeometryFactory();

    /**
     * Set by pointSource to the store it last filled.
     */
    private FeatureStore store;

    /** Points as {line_id, roll_no, pnt_no}, added to a new point shapefile. */
    private FeatureSource pointSource( Object[]... points ) throws Exception {
        File shp = new File(dir.getRoot(), "map" + FlightlineEditorPlugin.POINT_FILENAME_SUFFIX + ".shp");
        IGeoResource resource = FlightlineEditorPlugin.createNewShapefile(shp.toURI().toURL(), "points", null);
        store = (FeatureStore) resource.resolve(FeatureSource.class, null);
        FeatureType type = store.getSchema();
        List<Feature> features = new ArrayList<Feature>();
        int x = 0;
        for( Object[] p : points ) {
            // Each point gets its own x coordinate, 0, 1, 2 and so on; the values follow the
            // schema's attribute order, with line_id, roll_no and pnt_no taken from p[0], p[1] and
            // p[2] and the other slots filled with 0 or an empty string.
            features.add(type.create(new Object[]{GF.createPoint(new Coordinate(x++, 0)), p[0], 0, p[1], "", p[2]}));
        }
        FeatureCollection collection = FeatureCollections.newCollection();
        collection.addAll(features);
        store.addFeatures(collection);
        return store;
    }

    /**
     * Produces entries such as "1/1/10" for line_id 1, roll 1, pnt_no 10, so a whole ordering is
     * compared in one assertion.
     */
    private static List<String> order( Feature[] sorted ) {
        List<String> result = new ArrayList<String>();
        for( Feature f : sorted ) {
            result.add(f.getAttribute(Constants.ATTR_LINE_ID) + "/" + f.getAttribute(Constants.ATTR_ROLL_NUMBER) + "/"
                    + f.getAttribute(Constants.ATTR_POINT_NUMBER));
        }
        return result;
    }

    @Test
    public void newShapefileHasThePointSchema() throws Exception {
        File shp = new File(dir.getRoot(), "new.shp");
        IGeoResource resource = FlightlineEditorPlugin.createNewShapefile(shp.toURI().toURL(), "new", null);
        // Creating the shapefile must write all four of these files, not only the .shp.
        for( String ext : new String[]{".shp", ".shx", ".dbf", ".prj"} ) {
            assertTrue(ext, new File(dir.getRoot(), "new" + ext).exists());
        }
        assertTrue(FlightlineEditorPlugin.isPointSchema(resource.resolve(FeatureType.class, null)));
        assertTrue(FlightlineEditorPlugin.isPointSchema(FlightlineEditorPlugin.createPointFT("other")));

        // A type with only a line_id attribute is not accepted as a point schema.
        AttributeType lineID = AttributeTypeFactory.newAttributeType("line_id", Integer.class);
        FeatureType partial = FeatureTypeBuilder.newFeatureType(new AttributeType[]{lineID}, "partial");
        assertFalse(FlightlineEditorPlugin.isPointSchema(partial));
    }

    @Test
    public void sortsByLineIdThenPointNumber() throws Exception {
        FeatureSource source = pointSource(new Object[]{2, "1", "1"}, new Object[]{1, "1", "10"},
                new Object[]{1, "1", "9"}, new Object[]{1, "1", "x"}, new Object[]{1, "1", "_0_0_5Unknown"});
        // Traced: "x" has no digits and sorts first; "_0_0_5Unknown" strips to "005", which is 5,
        // so it comes before 9; 9 comes before 10 numerically; line_id 2 comes last whatever its
        // point number.
        assertEquals(Arrays.asList("1/1/x", "1/1/_0_0_5Unknown", "1/1/9", "1/1/10", "2/1/1"),
                order(FlightlineEditorPlugin.getSortedFlightlines(source, Filter.NONE)));
    }

    @Test
    public void sortsByRollThenPointNumber() throws Exception {
        FeatureSource source = pointSource(new Object[]{1, "10", "1"}, new Object[]{2, "9", "2"},
                new Object[]{3, "A", "3"}, new Object[]{4, "9", "1"}, new Object[]{5, "A", "2"});
        // With false passed, the expected order ignores line_id: roll "A" has no digits and sorts
        // first, roll 9 comes before roll 10 numerically, and point numbers order points within a
        // roll, so 5/A/2 precedes 3/A/3.
        assertEquals(Arrays.asList("5/A/2", "3/A/3", "4/9/1", "2/9/2", "1/10/1"),
                order(FlightlineEditorPlugin.getSortedFlightlines(source, Filter.NONE, false)));
    }
}
