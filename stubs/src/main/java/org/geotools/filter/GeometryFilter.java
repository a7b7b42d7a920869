/* Stand-in for the feature library's filter API: a spatial test between two geometry expressions (GEOMETRY_BBOX). */
package org.geotools.filter;

public interface GeometryFilter extends Filter {
    void addLeftGeometry(Expression left) throws IllegalFilterException;
    void addRightGeometry(Expression right) throws IllegalFilterException;
}
