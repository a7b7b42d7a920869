/*
 * Draws the line map graphic into a Context that is the graphic context, the graphics and the
 * viewport at once, then compares the recorded segments with the expected pixels. The test writes
 * six points to a new point shapefile and adds it to a map. It passes the map's layers to the
 * context; since getLayer gives null, draw has to find the point layer among them.
 */
package net.jalvivia.flightline.editor.ui.internal;

import static org.junit.Assert.assertEquals;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.jalvivia.flightline.editor.ui.FlightlineEditorPlugin;
import net.jalvivia.udig.catalog.IGeoResource;
import net.jalvivia.udig.mapgraphic.MapGraphicContext;
import net.jalvivia.udig.project.ILayer;
import net.jalvivia.udig.project.IViewportModel;
import net.jalvivia.udig.project.internal.Map;
import net.jalvivia.udig.project.internal.Project;
import net.jalvivia.udig.ui.graphics.ViewportGraphics;

import org.geotools.data.FeatureSource;
import org.geotools.data.FeatureStore;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureCollections;
import org.geotools.feature.FeatureType;
import org.geotools.referencing.CRS;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/** The line map graphic draws each flight line through its numbered, non-interpolated points. */
public class LineMapgraphicTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** A viewport over x -10..20, y -10..20 at 10 pixels per unit; records the lines drawn. */
    private static class Context implements MapGraphicContext, ViewportGraphics, IViewportModel {
        final List<ILayer> layers;
        /**
         * One entry per drawLine call, as "colour x1,y1-x2,y2".
         */
        final List<String> drawn = new ArrayList<String>();
        /**
         * Starts black, so the test can check that draw puts this colour back.
         */
        Color color = Color.BLACK;

        Context( List<ILayer> layers ) {
            this.layers = layers;
        }

        public CoordinateReferenceSystem getCRS() {
            try {
                return CRS.decode("EPSG:4326");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        public ViewportGraphics getGraphics() { return this; }
        public ILayer getLayer() { return null; }
        public List<ILayer> getMapLayers() { return layers; }
        public IViewportModel getViewportModel() { return this; }
        /**
         * The bounds cover every test point.
         */
        public Envelope getBounds() { return new Envelope(-10, 20, -10, 20); }
        public Envelope worldBounds( Rectangle r ) { throw new UnsupportedOperationException(); }
        public Point worldToPixel( Coordinate c ) {
            // Ten pixels per unit with y flipped: (0,0) maps to (100,200) and (10,10) maps to
            // (200,100).
            return new Point((int) Math.round((c.x + 10) * 10), (int) Math.round((20 - c.y) * 10));
        }
        public void drawLine( int x1, int y1, int x2, int y2 ) {
            // Names only the two colours the test expects; any other colour prints its RGB.
            String name = color.equals(Color.MAGENTA) ? "magenta" : color.equals(Color.CYAN) ? "cyan" : color.toString();
            drawn.add(name + " " + x1 + "," + y1 + "-" + x2 + "," + y2);
        }
        public Shape getClip() { return null; }
        public Color getColor() { return color; }
        public void setColor( Color c ) { color = c; }
        public void setStroke( int style, int width ) { }
    }

    @Test
    public void drawsOneLinePerFlightLine() throws Exception {
        File shp = new File(dir.getRoot(), "m" + FlightlineEditorPlugin.POINT_FILENAME_SUFFIX + ".shp");
        IGeoResource points = FlightlineEditorPlugin.createNewShapefile(shp.toURI().toURL(), "m-points", null);
        FeatureStore store = (FeatureStore) points.resolve(FeatureSource.class, null);
        FeatureType type = store.getSchema();
        GeometryFactory gf = new GeometryFactory();
        // {line_id, intrpltd, pnt_no, x, y}: line 2's point 2 is interpolated, line 3 has one point.
        Object[][] rows = {{1, 0, "1", 0, 0}, {1, 0, "2", 10, 0}, {2, 0, "1", 0, 10}, {2, 1, "2", 5, 10},
                {2, 0, "3", 10, 10}, {3, 0, "1", 5, 5}};
        FeatureCollection fc = FeatureCollections.newCollection();
        for( Object[] r : rows ) {
            Coordinate c = new Coordinate((Integer) r[3], (Integer) r[4]);
            // Schema order: geometry, line id, interpolated flag, "7", "", point number.
            fc.add(type.create(new Object[]{gf.createPoint(c), r[0], r[1], "7", "", r[2]}));
        }
        store.addFeatures(fc);
        Map map = new Map("m", new Project(dir.getRoot()));
        map.addLayers(Collections.singletonList(points), 0);

        Context context = new Context(map.getMapLayers());
        new LineMapgraphic().draw(context);
        assertEquals(Arrays.asList("magenta 100,200-200,200", "cyan 100,100-200,100"), context.drawn);
        // Black again after drawing in magenta and cyan, so draw restores the colour it found.
        assertEquals(Color.BLACK, context.color);
    }
}
