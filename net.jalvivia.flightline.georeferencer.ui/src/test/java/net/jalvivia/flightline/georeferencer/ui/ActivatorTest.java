/*
 * Drives the plug-in's Activator inside a running workbench to check two map-building paths. The
 * first test creates a point shapefile in a temporary folder whose name holds a space. It checks
 * the shapefile's schema, CRS and catalog entry, writes two points through the resource's
 * FeatureStore and derives a line resource from them. The second builds a map from a generated
 * TIFF, then closes it and resets its edit state. It then reloads the saved .umap file and checks
 * that the same Map comes back with its point layer held as the edit layer. The tests share only
 * the TemporaryFolder rule.
 */
package net.jalvivia.flightline.georeferencer.ui;

import static net.jalvivia.flightline.editor.ui.WorkbenchRunner.page;
import static net.jalvivia.flightline.editor.ui.WorkbenchRunner.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.awt.Color;
import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import net.jalvivia.flightline.editor.ui.WorkbenchRunner;
import net.jalvivia.flightline.editor.ui.internal.LineFakestore;
import net.jalvivia.flightline.georeferencer.ui.internal.TifEditorInput;
import net.jalvivia.udig.catalog.CatalogPlugin;
import net.jalvivia.udig.catalog.IGeoResource;
import net.jalvivia.udig.project.internal.EditManager;
import net.jalvivia.udig.project.internal.Layer;
import net.jalvivia.udig.project.internal.Map;

import org.geotools.data.DataStore;
import org.geotools.data.FeatureSource;
import org.geotools.data.FeatureStore;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.feature.AttributeType;
import org.geotools.feature.Feature;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureCollections;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.FeatureType;
import org.geotools.referencing.CRS;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/** FlightLine maps: the point and line resources of a map, and a saved map reopened. */
@RunWith(WorkbenchRunner.class)
public class ActivatorTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so the shapefile and
     * TIFF names can repeat from run to run.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Builds the JTS points written to the shapefile below.
     */
    private static final GeometryFactory GF = new GeometryFactory();

    @Test
    public void buildsThePointAndLineResourcesOfAMap() throws Exception {
        Activator activator = Activator.getDefault();

        // The folder's name is escaped in the URL.
        File folder = dir.newFolder("my maps");
        // The URL of a shapefile that is not yet on disk; toURI escapes the space in "my maps" as
        // %20, and getPointResource must still create the four files the loop checks.
        URL shp = new File(folder, "roll_points.shp").toURI().toURL();
        IGeoResource points = activator.getPointResource(shp, "roll_points");
        for( String ext : new String[]{".shp", ".shx", ".dbf", ".prj"} ) {
            assertTrue(ext, new File(folder, "roll_points" + ext).exists());
        }
        FeatureType schema = points.resolve(FeatureType.class, null);
        List<String> names = new ArrayList<String>();
        for( AttributeType type : schema.getAttributeTypes() ) {
            names.add(type.getName());
        }
        // The order matters: schema.create below passes the values by position in this order.
        assertEquals(Arrays.asList("the_geom", "line_id", "intrpltd", "roll_no", "overlay", "pnt_no"), names);
        // equalsIgnoreMetadata compares the datum and axes, so a CRS that differs from EPSG:4326
        // only in names or authority metadata still passes.
        assertTrue(CRS.equalsIgnoreMetadata(CRS.decode("EPSG:4326"), schema.getDefaultGeometry().getCoordinateSystem()));
        // The new resource must already be registered in the local catalog, so later lookups by
        // its identifier find it.
        assertFalse(CatalogPlugin.getDefault().getLocalCatalog().find(points.getIdentifier(), null).isEmpty());

        FeatureStore store = (FeatureStore) points.resolve(FeatureSource.class, null);
        FeatureCollection added = FeatureCollections.newCollection();
        // Point 2 is added before point 1, and both have line_id 3; the expected line below starts
        // at pnt_no 1, so the test checks that vertices follow pnt_no rather than insertion order.
        added.add(schema.create(new Object[]{GF.createPoint(new Coordinate(500100, 4999900)), 3, 0, "7", "", "2"}));
        added.add(schema.create(new Object[]{GF.createPoint(new Coordinate(500000, 4999000)), 3, 0, "7", "", "1"}));
        store.addFeatures(added);

        // Opening the image again keeps the points already in the shapefile.
        activator.getPointResource(shp, "roll_points");
        // Counted through a new ShapefileDataStore on the file itself, so the check sees what is
        // on disk rather than the resource already held.
        assertEquals(2, new ShapefileDataStore(shp).getFeatureSource().getFeatures().size());

        DataStore pointDS = points.service(null).resolve(DataStore.class, null);
        // The line identifier is the shapefile URL without "_points.shp", e.g.
        // ".../my%20maps/roll".
        String lineID = shp.toExternalForm().replace("_points.shp", "");
        IGeoResource lines = activator.getLineResource(lineID, "roll_points", pointDS, null);
        // A second call with the same arguments must return the very same resource object.
        assertSame(lines, activator.getLineResource(lineID, "roll_points", pointDS, null));
        FeatureIterator it = lines.resolve(FeatureSource.class, null).getFeatures().features();
        // Exactly one line is expected, because both points share line_id 3.
        Feature line = it.next();
        assertFalse(it.hasNext());
        assertEquals(3, line.getAttribute("line_id"));
        // The colour is stored as text, so it is decoded before comparing with Color.YELLOW.
        assertEquals(Color.YELLOW, Color.decode((String) line.getAttribute("colour")));
        assertEquals("LINESTRING (500000 4999000, 500100 4999900)", line.getDefaultGeometry().toText());
    }

    @Test
    public void savedMapReopensWithALineLayerAndItsPointLayerLocked() throws Exception {
        // Writes a small TIFF named "reopened" into the temporary folder; the map built from it
        // takes that name.
        File tif = WorkbenchRunner.tiff(dir.getRoot(), "reopened", true);
        Activator.getDefault().createAndOpenFlightlineMap(page().getWorkbenchWindow(),
                new TifEditorInput(tif.getPath(), null, null), null);
        // The Map, its EditManager and its first layer, the image, are kept so that after
        // reloading the test can check that the same objects come back.
        final Map map = (Map) page().getActiveEditor().getAdapter(Map.class);
        EditManager edit = map.getEditManagerInternal();
        Layer image = map.getLayersInternal().get(0);
        // The map closed, unlocked and another perspective shown, as in a new start.
        sync(new Callable<Object>() {
            public Object call() throws Exception {
                // false closes without a save prompt, so no dialog blocks the display thread.
                page().closeAllEditors(false);
                // Switching to the georeferencing perspective lets the reload be checked for
                // switching back to the FlightLine one.
                page().setPerspective(page().getWorkbenchWindow().getWorkbench().getPerspectiveRegistry()
                        .findPerspectiveWithId("net.jalvivia.flightline.georeferencer.ui.internal.georeferencingPerspective"));
                return null;
            }
        });
        // Unlocks the edit layer and moves editing to the image layer, the state that loading the
        // map must undo.
        edit.setEditLayerLocked(false);
        edit.setEditFeature(null, image);

        // The map was saved in the FlightLine project folder under the TIFF's name.
        File umap = new File(Activator.getDefault().getFlightlineProject().getFolder(), "reopened.umap");
        Activator.getDefault().loadUmap(umap.getPath(), null);
        // The editor lookup runs on the display thread through sync; assertSame shows that loading
        // reused the Map already in memory.
        assertSame(map, sync(new Callable<Object>() {
            public Object call() throws Exception {
                return page().getActiveEditor().getAdapter(Map.class);
            }
        }));
        assertEquals("net.jalvivia.flightline.editor.ui.internal.flightlinePerspective", page().getPerspective().getId());
        Layer points = edit.getEditLayer();
        // After loading, the edit layer is again the point shapefile named after the TIFF.
        assertTrue(points.getID().toString(), points.getID().getPath().endsWith("reopened_points.shp"));
        // Moving editing to the image again must leave the point layer as the edit layer, which is
        // how the lock shows.
        edit.setEditFeature(null, image);
        assertSame(points, edit.getEditLayer());
        // The line layer is taken as the second-to-last layer of the map.
        Layer lines = map.getLayersInternal().get(map.getLayersInternal().size() - 2);
        // The line layer's URL fragment is the point layer's full URL, encoded as UTF-8, which
        // ties the line to its points.
        assertEquals(URLEncoder.encode(points.getID().toExternalForm(), "UTF-8"), lines.getID().getRef());
        assertTrue(lines.getResource(FeatureSource.class, null).getDataStore() instanceof LineFakestore);
    }
}
