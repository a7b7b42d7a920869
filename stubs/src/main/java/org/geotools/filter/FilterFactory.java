/* Stand-in for the feature library's filter API: makes filters and expressions. */
package org.geotools.filter;

import com.vividsolutions.jts.geom.Envelope;

public interface FilterFactory {
    AttributeExpression createAttributeExpression(String attributePath);
    LiteralExpression createLiteralExpression(Object value);
    LiteralExpression createLiteralExpression(int value);
    BBoxExpression createBBoxExpression(Envelope env) throws IllegalFilterException;
    /** Only COMPARE_EQUALS (14) is known. */
    CompareFilter createCompareFilter(short type) throws IllegalFilterException;
    /** Only GEOMETRY_BBOX (4) is known. */
    GeometryFilter createGeometryFilter(short type) throws IllegalFilterException;
}
