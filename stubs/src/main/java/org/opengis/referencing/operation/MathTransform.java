/* Stand-in for the geo-referencing API: a coordinate transformation between two systems. */
package org.opengis.referencing.operation;

import org.opengis.spatialschema.geometry.DirectPosition;
import org.opengis.spatialschema.geometry.MismatchedDimensionException;

public interface MathTransform {
    /** Transforms ptSrc; writes into ptDst, or into a new position when ptDst is null, and returns it. */
    DirectPosition transform(DirectPosition ptSrc, DirectPosition ptDst)
            throws MismatchedDimensionException, TransformException;
}
