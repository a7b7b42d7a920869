/* Stand-in for the feature library's geometry API: a two-dimensional position. */
package org.geotools.geometry;

import java.awt.geom.Point2D;

import org.opengis.spatialschema.geometry.DirectPosition;

public class DirectPosition2D extends Point2D.Double implements DirectPosition {
    private static final long serialVersionUID = 1L;

    public DirectPosition2D() {
    }

    public DirectPosition2D(double x, double y) {
        super(x, y);
    }

    public int getDimension() {
        return 2;
    }

    public double getOrdinate(int dimension) {
        switch (dimension) {
        case 0: return x;
        case 1: return y;
        default: throw new IndexOutOfBoundsException("dimension " + dimension);
        }
    }

    public void setOrdinate(int dimension, double value) {
        switch (dimension) {
        case 0: x = value; break;
        case 1: y = value; break;
        default: throw new IndexOutOfBoundsException("dimension " + dimension);
        }
    }
}
