/* Stand-in for the feature library's geometry API: a general position (made here from a 2-D point). */
package org.geotools.geometry;

import java.awt.geom.Point2D;

import org.opengis.spatialschema.geometry.DirectPosition;

public class GeneralDirectPosition implements DirectPosition {
    private final double[] ordinates;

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
