/* Stand-in for the GIS host's project API: the visible area of a map. */
package net.jalvivia.udig.project;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

import com.vividsolutions.jts.geom.Envelope;

public interface IViewportModel {
    /** The visible world area, null until set. */
    Envelope getBounds();

    /** The map's CRS, null until set. */
    CoordinateReferenceSystem getCRS();
}
