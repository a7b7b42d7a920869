/* Stand-in for the feature library's filter API: a filter or expression that cannot be built. */
package org.geotools.filter;

public class IllegalFilterException extends Exception {
    private static final long serialVersionUID = 1L;
    public IllegalFilterException(String message) { super(message); }
}
