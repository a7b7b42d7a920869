/* Stand-in for the feature library's feature API: a plain feature holding its values in schema order. */
package org.geotools.feature;

import java.util.Arrays;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

public class DefaultFeature implements Feature {
    private final FeatureType type;
    private final Object[] values;
    private final String id;

    public DefaultFeature(FeatureType type, Object[] values, String id) throws IllegalAttributeException {
        if (values.length != type.getAttributeCount()) {
            throw new IllegalAttributeException("expected " + type.getAttributeCount() + " values for "
                    + type.getTypeName() + ", got " + values.length);
        }
        this.type = type;
        this.id = id;
        this.values = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            setAttribute(i, values[i]);
        }
    }

    public String getID() { return id; }
    public FeatureType getFeatureType() { return type; }

    public Object getAttribute(String name) {
        int i = type.find(name);
        return i < 0 ? null : values[i];
    }

    public void setAttribute(String name, Object value) throws IllegalAttributeException {
        int i = type.find(name);
        if (i < 0) throw new IllegalAttributeException("no attribute " + name + " in " + type.getTypeName());
        setAttribute(i, value);
    }

    public void setAttribute(int index, Object value) throws IllegalAttributeException {
        values[index] = type.getAttributeType(index).parse(value);
    }

    public Geometry getDefaultGeometry() {
        AttributeType g = type.getDefaultGeometry();
        return g == null ? null : (Geometry) getAttribute(g.getName());
    }

    public Envelope getBounds() {
        Geometry g = getDefaultGeometry();
        return g == null ? new Envelope() : new Envelope(g.getEnvelopeInternal());
    }

    @Override
    public String toString() {
        return id + Arrays.toString(values);
    }
}
