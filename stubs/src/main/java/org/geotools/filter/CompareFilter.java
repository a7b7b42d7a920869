/* Stand-in for the feature library's filter API: compares two expressions (COMPARE_EQUALS). */
package org.geotools.filter;

public interface CompareFilter extends Filter {
    short COMPARE_EQUALS = Filter.COMPARE_EQUALS;

    void addLeftValue(Expression left) throws IllegalFilterException;
    void addRightValue(Expression right) throws IllegalFilterException;
}
