/* Stand-in for the feature library's filter API: the plain filters and expressions behind FilterFactory. */
package org.geotools.filter;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import org.geotools.feature.Feature;

class FilterFactoryImpl implements FilterFactory {

    public AttributeExpression createAttributeExpression(final String path) {
        return new AttributeExpression() {
            public Object evaluate(Feature feature) { return feature == null ? null : feature.getAttribute(path); }
            @Override public String toString() { return "[" + path + "]"; }
        };
    }

    public LiteralExpression createLiteralExpression(Object value) {
        return new Literal(value);
    }

    public LiteralExpression createLiteralExpression(int value) {
        return new Literal(Integer.valueOf(value));
    }

    public BBoxExpression createBBoxExpression(Envelope env) throws IllegalFilterException {
        if (env == null) throw new IllegalFilterException("no envelope");
        return new BBox(new Envelope(env));
    }

    public CompareFilter createCompareFilter(short type) throws IllegalFilterException {
        // Only the equality type is built here; the library's factory also accepts its other
        // comparison types, such as less-than and greater-than.
        if (type != Filter.COMPARE_EQUALS) throw new IllegalFilterException("unknown compare filter type " + type);
        return new Compare();
    }

    public GeometryFilter createGeometryFilter(short type) throws IllegalFilterException {
        // Only the bounding-box type is built here; the library's factory also accepts other
        // spatial types, such as intersects or contains.
        if (type != Filter.GEOMETRY_BBOX) throw new IllegalFilterException("unknown geometry filter type " + type);
        return new BBoxFilter();
    }

    static class Literal implements LiteralExpression {
        final Object value;
        Literal(Object value) { this.value = value; }
        public Object evaluate(Feature feature) { return value; }
        @Override public String toString() { return String.valueOf(value); }
    }

    static final class BBox extends Literal implements BBoxExpression {
        BBox(Envelope env) { super(env); }
    }

    /** Equal numbers compare by value, anything else with equals(). */
    static boolean valuesEqual(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()) == 0;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return Double.parseDouble(String.valueOf(a).trim()) == Double.parseDouble(String.valueOf(b).trim());
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return a == null ? b == null : a.equals(b);
    }

    static final class Compare extends AbstractFilterImpl implements CompareFilter {
        private Expression left, right;
        public void addLeftValue(Expression e) throws IllegalFilterException { left = check(e); }
        public void addRightValue(Expression e) throws IllegalFilterException { right = check(e); }
        public boolean contains(Feature f) {
            return left != null && right != null && valuesEqual(left.evaluate(f), right.evaluate(f));
        }
        @Override public String toString() { return left + " = " + right; }
    }

    static final class BBoxFilter extends AbstractFilterImpl implements GeometryFilter {
        private Expression left, right;
        public void addLeftGeometry(Expression e) throws IllegalFilterException { left = check(e); }
        public void addRightGeometry(Expression e) throws IllegalFilterException { right = check(e); }
        public boolean contains(Feature f) {
            Envelope a = envelope(left, f), b = envelope(right, f);
            return a != null && b != null && a.intersects(b);
        }
        private static Envelope envelope(Expression e, Feature f) {
            Object v = e == null ? null : e.evaluate(f);
            if (v instanceof Envelope) return (Envelope) v;
            if (v instanceof Geometry) return ((Geometry) v).getEnvelopeInternal();
            return null;
        }
    }

    static Expression check(Expression e) throws IllegalFilterException {
        if (e == null) throw new IllegalFilterException("no expression");
        return e;
    }
}
