/* Stand-in for the feature library's filter API: a constant expression. */
package org.geotools.filter;

public interface LiteralExpression extends Expression {
}
