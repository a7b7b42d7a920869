package net.jalvivia.flightline.editor.ui.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import net.jalvivia.flightline.editor.ui.Constants;
import net.jalvivia.flightline.editor.ui.FlightlineEditorPlugin;
import net.jalvivia.udig.catalog.IGeoResource;
import net.jalvivia.udig.project.command.factory.EditCommandFactory;
import net.jalvivia.udig.project.internal.Layer;
import net.jalvivia.udig.project.internal.Map;
import net.jalvivia.udig.project.internal.Project;
import net.jalvivia.udig.tools.edit.EditToolHandler;

import org.geotools.data.FeatureStore;
import org.geotools.feature.Feature;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureCollections;
import org.geotools.feature.FeatureIterator;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Digitising: the attributes a new point gets through the FlightLine point tool's write behaviour. */
public class FlightLineWriteChangesBehaviourTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private Map map;
    private Layer layer;
    private FeatureStore store;
    private final FlightLineWriteChangesBehaviour behaviour = new FlightLineWriteChangesBehaviour(Point.class);

    /** A map whose locked edit layer is a new point shapefile holding one point of line 4. */
    @Before
    public void setUp() throws Exception {
        SetAttributesCommand.prevFeature = null;
        File shp = new File(dir.getRoot(), "map" + FlightlineEditorPlugin.POINT_FILENAME_SUFFIX + ".shp");
        IGeoResource resource = FlightlineEditorPlugin.createNewShapefile(shp.toURI().toURL(), "points", null);
        map = new Map("map", new Project(dir.getRoot()));
        layer = map.addLayers(Collections.singletonList(resource), 0).get(0);
        map.getEditManagerInternal().setEditFeature(null, layer);
        store = layer.getResource(FeatureStore.class, null);
        FeatureCollection fc = FeatureCollections.newCollection();
        fc.add(point(4, 1));
        store.addFeatures(fc);
    }

    private Feature point( Integer lineID, Integer interpolated ) throws Exception {
        return store.getSchema().create(new Object[]{new GeometryFactory().createPoint(new Coordinate(1, 2)),
                lineID, interpolated, "", "", ""});
    }

    private Feature stored( Feature f ) throws Exception {
        FeatureIterator it = store.getFeatures(EditCommandFactory.idFilter(Set.of(f.getID()))).features();
        return it.hasNext() ? it.next() : null;
    }

    /** What the point tool does on a click: the new feature becomes the edit feature, the behaviour's command runs. */
    private void click( Feature f ) throws Exception {
        map.getEditManagerInternal().setEditFeature(f, layer);
        map.sendCommandSync(behaviour.getCommand(new EditToolHandler(map)));
    }

    @Test
    public void newPointGetsTheCurrentLineIdOnce() throws Exception {
        Feature first = point(null, null);
        click(first);
        assertEquals(5, stored(first).getAttribute(Constants.ATTR_LINE_ID));
        assertEquals(0, stored(first).getAttribute(Constants.ATTR_INTERPOLATED));
        assertSame(first, SetAttributesCommand.prevFeature);

        // Close Line: later points start the next line, the point already set keeps its line.
        FlightlineEditorPlugin.incrementLineID(layer);
        click(first);
        assertEquals(5, stored(first).getAttribute(Constants.ATTR_LINE_ID));

        Feature second = point(null, null);
        click(second);
        assertEquals(6, stored(second).getAttribute(Constants.ATTR_LINE_ID));

        // History back removes the last point again and forgets it as the last set feature.
        map.undo();
        assertNull(stored(second));
        assertSame(first, SetAttributesCommand.prevFeature);
        map.redo();
        assertEquals(6, stored(second).getAttribute(Constants.ATTR_LINE_ID));
    }
}
