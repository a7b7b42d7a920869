/* Stand-in for the feature library's feature API: makes attribute types (geometry classes give GeometricAttributeType). */
package org.geotools.feature;

import com.vividsolutions.jts.geom.Geometry;

import org.geotools.feature.type.GeometricAttributeType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public final class AttributeTypeFactory {
    private AttributeTypeFactory() {
    }

    public static AttributeType newAttributeType(String name, Class<?> type) {
        return newAttributeType(name, type, true, 0, null, null);
    }

    public static AttributeType newAttributeType(String name, Class<?> type, boolean nillable, int fieldLength,
            Object defaultValue, CoordinateReferenceSystem crs) {
        // This stub drops nillable and defaultValue, while the library keeps both on the attribute
        // type it returns.
        if (Geometry.class.isAssignableFrom(type)) {
            return new GeometricAttributeType(name, type, fieldLength, crs);
        }
        return new DefaultAttributeType(name, type, fieldLength);
    }
}
