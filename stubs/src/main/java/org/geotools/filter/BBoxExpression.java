/* Stand-in for the feature library's filter API: a constant bounding box (its literal is a JTS Envelope). */
package org.geotools.filter;

public interface BBoxExpression extends LiteralExpression {
}
