/*
 * Checks that ReferenceController.save writes a world file (.tfw) and a projection file (.prj)
 * beside the TIFF from two usable reference points. references fills a six-slot controller in
 * which only slots 0 and 1 have both a pixel and a coordinate. save passes an image size of 400 x
 * 300 and reads back the .tfw lines, and prj reads the .prj text.
 */
package net.jalvivia.flightline.georeferencer.ui.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vividsolutions.jts.geom.Coordinate;

import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Saving the world and projection files from the reference points. */
public class ReferenceControllerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Point 1 at pixel (0,0) = (-123, 50), point 2 at (400,300) = (-122, 49); the others unusable. */
    private ReferenceController references() throws Exception {
        // Both CRSs are left at their EPSG:4326 defaults.
        ReferenceController controller = new ReferenceController(6);
        // Slots 0 and 1 span exactly 400 x 300 pixels and one degree each way.
        controller.getReference(0).setPoint(new Point(0, 0));
        controller.getReference(0).setCoordinate(new Coordinate(-123, 50));
        controller.getReference(1).setPoint(new Point(400, 300));
        controller.getReference(1).setCoordinate(new Coordinate(-122, 49));
        // Slot 2 has a pixel but no coordinate, slot 3 a coordinate but no pixel, slot 4 is set to
        // null and slot 5 is left untouched.
        controller.getReference(2).setPoint(new Point(10, 10));
        controller.getReference(3).setCoordinate(new Coordinate(0, 0));
        controller.setReference(4, null);
        return controller;
    }

    private List<String> save( ReferenceController controller ) throws Exception {
        File tif = new File(dir.getRoot(), "map.tif");
        // The world file is read from map.tfw beside map.tif.
        controller.save(tif.getPath(), 400, 300);
        return Files.readAllLines(new File(dir.getRoot(), "map.tfw").toPath());
    }

    private String prj() throws Exception {
        return new String(Files.readAllBytes(new File(dir.getRoot(), "map.prj").toPath()));
    }

    @Test
    public void savesGeographicWorldFile() throws Exception {
        List<String> tfw = save(references());
        assertEquals(6, tfw.size());
        // Pixel width: 1 degree over 400 pixels = 0.0025; pixel height: -1 degree over 300 pixels
        // = -1/300, negative because rows grow downward; the two rotation terms are 0; the last
        // two lines are the coordinate of pixel (0,0), (-123, 50).
        double[] expected = {0.0025, 0, 0, -1 / 300.0, -123, 50};
        for( int i = 0; i < 6; i++ ) {
            assertEquals("line " + (i + 1), expected[i], Double.parseDouble(tfw.get(i)), 1e-9);
        }
        assertTrue(prj(), prj().startsWith("GEOGCS[\"WGS 84\""));
        assertTrue(prj(), prj().contains("AUTHORITY[\"EPSG\",\"4326\"]"));
    }
}
