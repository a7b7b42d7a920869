/* Stand-in for the geometry API: positions of different dimensions were mixed. */
package org.opengis.spatialschema.geometry;

public class MismatchedDimensionException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;
    public MismatchedDimensionException(String message) { super(message); }
}
