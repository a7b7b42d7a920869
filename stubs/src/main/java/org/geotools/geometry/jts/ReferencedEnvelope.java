/* Stand-in for the feature library's geometry API: a JTS envelope that knows its coordinate reference system. */
package org.geotools.geometry.jts;

import com.vividsolutions.jts.geom.Envelope;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class ReferencedEnvelope extends Envelope implements org.opengis.spatialschema.geometry.Envelope {
    private static final long serialVersionUID = 1L;
    private final CoordinateReferenceSystem crs;

    public ReferencedEnvelope(Envelope env, CoordinateReferenceSystem crs) {
        super(env);
        this.crs = crs;
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return crs;
    }

    public double getMinimum(int dimension) {
        if (dimension == 0) return getMinX();
        if (dimension == 1) return getMinY();
        throw new IndexOutOfBoundsException("dimension " + dimension);
    }

    public double getMaximum(int dimension) {
        if (dimension == 0) return getMaxX();
        if (dimension == 1) return getMaxY();
        throw new IndexOutOfBoundsException("dimension " + dimension);
    }
}
