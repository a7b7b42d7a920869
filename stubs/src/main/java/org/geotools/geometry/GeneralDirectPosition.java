/* Stand-in for the feature library's geometry API: a position of any dimension. */
package org.geotools.geometry;

import java.awt.geom.Point2D;

import org.opengis.spatialschema.geometry.DirectPosition;

public class GeneralDirectPosition implements DirectPosition {
    private final double[] ordinates;

    public GeneralDirectPosition(int dimension) {
        ordinates = new double[dimension];
    }

    public GeneralDirectPosition(Point2D point) {
        ordinates = new double[] {point.getX(), point.getY()};
    }

    public int getDimension() {
        return ordinates.length;
    }

    public double getOrdinate(int dimension) {
        return ordinates[dimension];
    }

    public void setOrdinate(int dimension, double value) {
        ordinates[dimension] = value;
    }
}
