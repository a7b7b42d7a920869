/* Stand-in for the geometry API: a position given by its ordinates. */
package org.opengis.spatialschema.geometry;

public interface DirectPosition {
    int getDimension();
    double getOrdinate(int dimension);
    void setOrdinate(int dimension, double value);
}
