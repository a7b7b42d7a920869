/* Stand-in for the feature library's filter API: an expression reading one attribute of a feature. */
package org.geotools.filter;

public interface AttributeExpression extends Expression {
}
