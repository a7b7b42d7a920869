/*
 * Checks how a point layer's current line id, kept on its blackboard, is seeded from the highest
 * line_id in the layer and then advanced. Each test builds a layer over a fresh shapefile with
 * layer, adds points with add, and reads the stored value with current.
 */
package net.jalvivia.flightline.editor.ui;

import static org.junit.Assert.assertEquals;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.io.File;
import java.util.Collections;

import net.jalvivia.udig.catalog.IGeoResource;
import net.jalvivia.udig.project.ILayer;
import net.jalvivia.udig.project.internal.Map;
import net.jalvivia.udig.project.internal.Project;

import org.geotools.data.FeatureStore;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureCollections;
import org.geotools.feature.FeatureType;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The line id a point layer hands out to new points, and Close Line's increment. */
public class FlightlineLineIdTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** A layer over a new point shapefile holding points with these line ids. */
    private ILayer layer( String name, Integer... lineIDs ) throws Exception {
        File shp = new File(dir.getRoot(), name + ".shp");
        IGeoResource resource = FlightlineEditorPlugin.createNewShapefile(shp.toURI().toURL(), name, null);
        // The layer is added at index 0 of a new map in a project rooted in the temporary folder;
        // with a single resource, the first returned layer is the one over this shapefile.
        ILayer layer = new Map(name, new Project(dir.getRoot())).addLayers(Collections.singletonList(resource), 0).get(0);
        add(layer, lineIDs);
        return layer;
    }

    private static void add( ILayer layer, Integer... lineIDs ) throws Exception {
        FeatureStore store = layer.getResource(FeatureStore.class, null);
        FeatureType type = store.getSchema();
        FeatureCollection fc = FeatureCollections.newCollection();
        for( Integer id : lineIDs ) {
            // Only line_id varies between points; a null id is stored as given, so the tests can
            // check that seeding skips it.
            fc.add(type.create(new Object[]{new GeometryFactory().createPoint(new Coordinate(0, 0)), id, 0, "", "", ""}));
        }
        store.addFeatures(fc);
    }

    private static int current( ILayer layer ) {
        return layer.getBlackboard().getInteger(Constants.CURRENT_LINE_ID);
    }

    @Test
    public void startsAboveTheHighestLineIdAndCountsOn() throws Exception {
        ILayer layer = layer("points", 3, 7, null, 5);
        FlightlineEditorPlugin.findFirstUnusedLineID(layer);
        // Seeding takes the largest line_id, 7, skipping the null, and adds 1.
        assertEquals(8, current(layer));

        // Once seeded, the layer is not scanned again.
        add(layer, 20);
        FlightlineEditorPlugin.findFirstUnusedLineID(layer);
        assertEquals(8, current(layer));
        FlightlineEditorPlugin.incrementLineID(layer);
        assertEquals(9, current(layer));
    }

    @Test
    public void firstIncrementOfAnEmptyLayerOnlySeeds() throws Exception {
        ILayer layer = layer("empty");
        FlightlineEditorPlugin.incrementLineID(layer);
        // An empty layer seeds to 0 plus 1, and this first increment adds nothing more; the second
        // call adds 1.
        assertEquals(1, current(layer));
        FlightlineEditorPlugin.incrementLineID(layer);
        assertEquals(2, current(layer));
    }
}
