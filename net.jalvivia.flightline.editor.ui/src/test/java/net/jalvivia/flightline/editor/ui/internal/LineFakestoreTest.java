/*
 * Checks how LineFakestore derives one line feature per flight line from the points in another
 * store. The test fills an in-memory point store through add() and binds the line store's "lines"
 * type to it with newPointType. lines() then reads the derived lines back as text. The test also
 * checks that a type created directly in the line store keeps the features added to it.
 */
package net.jalvivia.flightline.editor.ui.internal;

import static org.junit.Assert.assertEquals;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jalvivia.flightline.editor.ui.FlightlineEditorPlugin;
import net.jalvivia.flightline.editor.ui.WorkbenchRunner;
import net.jalvivia.udig.catalog.memory.ActiveMemoryDataStore;

import org.geotools.data.FeatureStore;
import org.geotools.feature.AttributeType;
import org.geotools.feature.AttributeTypeFactory;
import org.geotools.feature.Feature;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureCollections;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.FeatureType;
import org.geotools.feature.FeatureTypeBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;

/** How the line layer joins the points of each flight line. */
@RunWith(WorkbenchRunner.class)
public class LineFakestoreTest {

    private static final GeometryFactory GF = new GeometryFactory();

    private final ActiveMemoryDataStore pointStore = new ActiveMemoryDataStore();

    private final LineFakestore lineStore = new LineFakestore();

    /** Adds points as {line_id, pnt_no, x, y} or {line_id, pnt_no, x, y, intrpltd}. */
    private void add( Object[]... points ) throws Exception {
        FeatureType type = pointStore.getSchema("pts");
        FeatureCollection fc = FeatureCollections.newCollection();
        for( Object[] p : points ) {
            Coordinate c = new Coordinate((Integer) p[2], (Integer) p[3]);
            // Values follow the point type's attribute order: line id, interpolated flag (0 unless
            // a fifth entry is given), "1", "", point number, and the point geometry last.
            fc.add(type.create(new Object[]{p[0], p.length > 4 ? p[4] : 0, "1", "", p[1], GF.createPoint(c)}));
        }
        ((FeatureStore) pointStore.getFeatureSource("pts")).addFeatures(fc);
    }

    /** The lines as "line_id colour: WKT". */
    private List<String> lines() throws Exception {
        List<String> result = new ArrayList<String>();
        FeatureIterator it = lineStore.getFeatureSource("lines").getFeatures().features();
        while( it.hasNext() ) {
            Feature f = it.next();
            Color c = Color.decode((String) f.getAttribute("colour"));
            // Names only the colours these lines are expected to get; any other colour prints
            // through Color.toString, so a mismatch shows its RGB.
            String name = c.equals(Color.RED) ? "red" : c.equals(Color.MAGENTA) ? "magenta" : c.equals(Color.CYAN)
                    ? "cyan" : c.equals(Color.YELLOW) ? "yellow" : c.equals(Color.ORANGE) ? "orange" : c.toString();
            result.add(f.getAttribute("line_id") + " " + name + ": " + f.getDefaultGeometry().toText());
        }
        return result;
    }

    @Test
    public void joinsTheNumberedPointsOfEachLine() throws Exception {
        pointStore.createSchema(FlightlineEditorPlugin.createPointFT("pts"));
        AttributeType geom = AttributeTypeFactory.newAttributeType("the_geom", LineString.class);
        AttributeType id = AttributeTypeFactory.newAttributeType("line_id", Integer.class);
        AttributeType colour = AttributeTypeFactory.newAttributeType("colour", String.class);
        FeatureType lineType = FeatureTypeBuilder.newFeatureType(new AttributeType[]{geom, id, colour}, "lines");
        lineStore.createSchema(lineType);
        // Called after both schemas exist: "lines" is to be read from the "pts" points in
        // pointStore.
        lineStore.newPointType(lineType, "pts", pointStore);

        add(new Object[]{7, "3", 2, 7}, new Object[]{0, "2", 2, 0}, new Object[]{7, "1", 0, 7},
                new Object[]{7, "4", 3, 7, 1}, new Object[]{1, "5", 5, 1}, new Object[]{0, "", 9, 9},
                new Object[]{6, "1", 0, 6}, new Object[]{0, "1", 1, 0}, new Object[]{6, "", 3, 6},
                new Object[]{7, "2", 1, 7}, new Object[]{9, "1", 0, 9}, new Object[]{9, "2", 1, 9},
                new Object[]{13, "1", 0, 13}, new Object[]{13, "2", 1, 13});
        // The interpolated point 4 of line 7 is left out of its line.
        assertEquals(Arrays.asList("0 red: LINESTRING (1 0, 2 0)", "7 cyan: LINESTRING (0 7, 1 7, 2 7)",
                "9 orange: LINESTRING (0 9, 1 9)",
                "13 yellow: LINESTRING (0 13, 1 13)"), lines());

        // Lines are read from the points anew: a second numbered point of line 1 makes its line.
        add(new Object[]{1, "6", 6, 1});
        assertEquals("1 magenta: LINESTRING (5 1, 6 1)", lines().get(1));

        // A type made in the store itself, not from points, reads back what was added to it.
        lineStore.createSchema(FeatureTypeBuilder.newFeatureType(new AttributeType[]{id}, "other"));
        FeatureCollection other = FeatureCollections.newCollection();
        other.add(lineStore.getSchema("other").create(new Object[]{5}));
        ((FeatureStore) lineStore.getFeatureSource("other")).addFeatures(other);
        assertEquals(1, lineStore.getFeatureSource("other").getFeatures().size());
    }
}
