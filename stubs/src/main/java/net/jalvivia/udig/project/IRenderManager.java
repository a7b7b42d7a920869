/* Stand-in for the GIS host's project API: asks the map's display to redraw. */
package net.jalvivia.udig.project;

import com.vividsolutions.jts.geom.Envelope;

public interface IRenderManager {
    /** Redraws the layer (null: all layers) within the bounds (null: everywhere). */
    void refresh(ILayer layer, Envelope bounds);
}
