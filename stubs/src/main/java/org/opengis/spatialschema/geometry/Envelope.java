/* Stand-in for the geometry API: an axis-aligned envelope. */
package org.opengis.spatialschema.geometry;

public interface Envelope {
    double getMinimum(int dimension);
    double getMaximum(int dimension);
}
