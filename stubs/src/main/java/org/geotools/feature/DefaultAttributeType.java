/* Stand-in for the feature library's feature API: a plain attribute type. */
package org.geotools.feature;

public class DefaultAttributeType implements AttributeType {
    private final String name;
    private final Class<?> type;
    private final int fieldLength;

    public DefaultAttributeType(String name, Class<?> type, int fieldLength) {
        this.name = name;
        this.type = type;
        this.fieldLength = fieldLength;
    }

    public String getName() { return name; }
    public Class<?> getType() { return type; }
    public int getFieldLength() { return fieldLength; }

    public Object parse(Object value) throws IllegalAttributeException {
        if (value == null || type.isInstance(value)) return value;
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == Integer.class) return Integer.valueOf(n.intValue());
            if (type == Long.class) return Long.valueOf(n.longValue());
            if (type == Double.class) return Double.valueOf(n.doubleValue());
            if (type == Float.class) return Float.valueOf(n.floatValue());
            if (type == Short.class) return Short.valueOf(n.shortValue());
        }
        if (type == String.class) return value.toString();
        throw new IllegalAttributeException(name + ": " + value.getClass().getName() + " is not a " + type.getName());
    }

    @Override
    public String toString() {
        return name + ":" + type.getSimpleName();
    }
}
