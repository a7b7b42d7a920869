/* Stand-in for the GIS host's project API: the visible area and CRS of a map; each change asks
 * the map to redraw. */
package net.jalvivia.udig.project.internal;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

import com.vividsolutions.jts.geom.Envelope;

import net.jalvivia.udig.project.IViewportModel;

public class ViewportModel implements IViewportModel {
    private final Map map;
    private Envelope bounds;
    private CoordinateReferenceSystem crs;

    public ViewportModel(Map map) {
        this.map = map;
    }

    public synchronized Envelope getBounds() {
        return bounds == null ? null : new Envelope(bounds);
    }

    /** Shows exactly this area (the display fits it to its own aspect ratio). */
    public void setBounds(Envelope newBounds) {
        synchronized (this) {
            bounds = newBounds == null || newBounds.isNull() ? null : new Envelope(newBounds);
        }
        map.getRenderManager().refresh(null, null);
    }

    public void zoomToBox(Envelope box) {
        setBounds(box);
    }

    /** Scales the visible area around its centre; a factor above 1 zooms in. */
    public void zoom(double factor) {
        Envelope b = getBounds();
        if (b == null || factor <= 0)
            return;
        double w = b.getWidth() / factor / 2, h = b.getHeight() / factor / 2;
        double cx = (b.getMinX() + b.getMaxX()) / 2, cy = (b.getMinY() + b.getMaxY()) / 2;
        setBounds(new Envelope(cx - w, cx + w, cy - h, cy + h));
    }

    /** Moves the visible area by a world distance. */
    public void pan(double dx, double dy) {
        Envelope b = getBounds();
        if (b != null)
            setBounds(new Envelope(b.getMinX() + dx, b.getMaxX() + dx, b.getMinY() + dy, b.getMaxY() + dy));
    }

    public synchronized CoordinateReferenceSystem getCRS() {
        return crs;
    }

    public void setCRS(CoordinateReferenceSystem crs) {
        synchronized (this) {
            this.crs = crs;
        }
        map.getRenderManager().refresh(null, null);
    }
}
