/* Stand-in for the GIS host's map-graphic API: what a map graphic draws with. */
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
    CoordinateReferenceSystem getCRS();

    ViewportGraphics getGraphics();

    ILayer getLayer();

    List<ILayer> getMapLayers();

    IViewportModel getViewportModel();

    Envelope worldBounds(Rectangle pixels);

    Point worldToPixel(Coordinate coordinate);
}
