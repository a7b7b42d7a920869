/* Stand-in for the feature library's feature API: a feature type (name and ordered attribute types). */
package org.geotools.feature;

import org.geotools.feature.type.GeometricAttributeType;

public interface FeatureType {
    String getTypeName();
    int getAttributeCount();
    AttributeType getAttributeType(int index);
    /** The named attribute type, or null when there is none. */
    AttributeType getAttributeType(String name);
    AttributeType[] getAttributeTypes();
    /** Index of the named attribute, -1 when there is none. */
    int find(String name);
    /** The first geometry attribute, or null. */
    GeometricAttributeType getDefaultGeometry();
    /** A new feature with the values in schema order and a generated id. */
    Feature create(Object[] values) throws IllegalAttributeException;
    Feature create(Object[] values, String featureID) throws IllegalAttributeException;
}
