/* Stand-in for the feature library's feature API: one attribute of a feature type. */
package org.geotools.feature;

public interface AttributeType {
    String getName();
    /** The class of the values (Integer, String, a JTS Geometry class, ...). */
    Class<?> getType();
    /** Field length; 0 when none was given. */
    int getFieldLength();
    /** Throws when value does not fit this attribute; returns the value (an Integer for a Number, etc.). */
    Object parse(Object value) throws IllegalAttributeException;
}
