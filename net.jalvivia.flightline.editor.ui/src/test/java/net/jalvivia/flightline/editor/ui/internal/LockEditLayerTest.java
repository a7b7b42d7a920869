/*
 * Checks LockEditLayer on two maps. In the map without a FlightLine point layer no edit layer is
 * set. In the map with one, the point layer becomes the edit layer and stays the edit layer when
 * another layer is requested.
 */
package net.jalvivia.flightline.editor.ui.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;

import net.jalvivia.flightline.editor.ui.FlightlineEditorPlugin;
import net.jalvivia.udig.catalog.IGeoResource;
import net.jalvivia.udig.project.internal.Layer;
import net.jalvivia.udig.project.internal.Map;
import net.jalvivia.udig.project.internal.Project;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Opening a map with a FlightLine point layer locks editing to that layer. */
public class LockEditLayerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Both files get the same point schema, so the two layers differ only in file name.
     */
    private IGeoResource shapefile( String name ) throws Exception {
        File shp = new File(dir.getRoot(), name + ".shp");
        return FlightlineEditorPlugin.createNewShapefile(shp.toURI().toURL(), name, null);
    }

    private Map map( String name, IGeoResource... resources ) {
        Map map = new Map(name, new Project(dir.getRoot()));
        map.addLayers(Arrays.asList(resources), 0);
        return map;
    }

    @Test
    public void locksThePointLayerOfTheMap() throws Exception {
        IGeoResource other = shapefile("roads");
        IGeoResource points = shapefile("img" + FlightlineEditorPlugin.POINT_FILENAME_SUFFIX);

        Map none = map("none", other);
        new LockEditLayer().run(none);
        assertNull(none.getEditManagerInternal().getEditLayer());

        Map map = map("img", other, points);
        new LockEditLayer().run(map);
        // Layers keep the order given, so index 1 is the point layer.
        Layer pointLayer = map.getLayersInternal().get(1);
        assertEquals(pointLayer, map.getEditManagerInternal().getEditLayer());
        // Locked: setting another edit layer leaves the point layer as edit layer.
        map.getEditManagerInternal().setEditFeature(null, map.getLayersInternal().get(0));
        assertEquals(pointLayer, map.getEditManagerInternal().getEditLayer());
    }
}
