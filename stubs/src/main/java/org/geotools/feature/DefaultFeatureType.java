/* Stand-in for the feature library's feature API: a plain feature type. */
package org.geotools.feature;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.geotools.feature.type.GeometricAttributeType;

public class DefaultFeatureType implements FeatureType {
    private static final AtomicLong NEXT_ID = new AtomicLong();
    private final String typeName;
    private final AttributeType[] types;

    public DefaultFeatureType(String typeName, AttributeType[] types) {
        this.typeName = typeName;
        this.types = types.clone();
    }

    public String getTypeName() { return typeName; }
    public int getAttributeCount() { return types.length; }
    public AttributeType getAttributeType(int index) { return types[index]; }
    public AttributeType[] getAttributeTypes() { return types.clone(); }

    public AttributeType getAttributeType(String name) {
        int i = find(name);
        return i < 0 ? null : types[i];
    }

    public int find(String name) {
        for (int i = 0; i < types.length; i++) {
            if (types[i].getName().equals(name)) return i;
        }
        return -1;
    }

    public GeometricAttributeType getDefaultGeometry() {
        for (AttributeType t : types) {
            if (t instanceof GeometricAttributeType) return (GeometricAttributeType) t;
        }
        return null;
    }

    public Feature create(Object[] values) throws IllegalAttributeException {
        return create(values, typeName + ".new" + NEXT_ID.incrementAndGet());
    }

    public Feature create(Object[] values, String featureID) throws IllegalAttributeException {
        return new DefaultFeature(this, values, featureID);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DefaultFeatureType && ((DefaultFeatureType) o).typeName.equals(typeName)
                && Arrays.equals(((DefaultFeatureType) o).types, types);
    }

    @Override
    public int hashCode() {
        return typeName.hashCode();
    }

    @Override
    public String toString() {
        return typeName + Arrays.toString(types);
    }
}
