/* Stand-in for the GIS host's catalog API: name, bounds and CRS of a resource. */
package net.jalvivia.udig.catalog;

import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class IGeoResourceInfo {
    private final String name;
    private final ReferencedEnvelope bounds;
    private final CoordinateReferenceSystem crs;

    public IGeoResourceInfo(String name, ReferencedEnvelope bounds, CoordinateReferenceSystem crs) {
        this.name = name;
        this.bounds = bounds;
        this.crs = crs;
    }

    public String getName() {
        return name;
    }

    /** May be null when the resource has no extent (e.g. a map graphic). */
    public ReferencedEnvelope getBounds() {
        return bounds;
    }

    public CoordinateReferenceSystem getCRS() {
        return crs;
    }
}
