/* Stand-in for the feature library's filter API: visits filters. */
package org.geotools.filter;

public interface FilterVisitor {
    void visit(Filter filter);
}
