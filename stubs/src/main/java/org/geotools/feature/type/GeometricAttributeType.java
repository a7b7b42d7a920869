/* Stand-in for the feature library's feature API: a geometry attribute with its coordinate reference system. */
package org.geotools.feature.type;

import org.geotools.feature.DefaultAttributeType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class GeometricAttributeType extends DefaultAttributeType {
    private final CoordinateReferenceSystem crs;

    public GeometricAttributeType(String name, Class<?> type, int fieldLength, CoordinateReferenceSystem crs) {
        super(name, type, fieldLength);
        this.crs = crs;
    }

    /** The coordinate reference system of the geometries; may be null. */
    public CoordinateReferenceSystem getCoordinateSystem() {
        return crs;
    }
}
