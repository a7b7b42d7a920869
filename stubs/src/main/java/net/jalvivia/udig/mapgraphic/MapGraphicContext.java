/* Stand-in for the GIS host's map-graphic API: what a map graphic draws with (the display's
 * graphics in pixels, the map's layers, CRS and visible area, and world-pixel conversion). */
package net.jalvivia.udig.mapgraphic;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

import net.jalvivia.udig.project.ILayer;
import net.jalvivia.udig.project.IViewportModel;
import net.jalvivia.udig.ui.graphics.ViewportGraphics;

public interface MapGraphicContext {
    /** The map's CRS (world coordinates are in it). */
    CoordinateReferenceSystem getCRS();

    ViewportGraphics getGraphics();

    /** The map graphic's own layer. */
    ILayer getLayer();

    List<ILayer> getMapLayers();

    /** The visible area. */
    IViewportModel getViewportModel();

    /** The world area of a pixel rectangle. */
    Envelope worldBounds(Rectangle pixels);

    Point worldToPixel(Coordinate coordinate);
}
