/* Stand-in for the feature library's feature API: a value that does not fit an attribute. */
package org.geotools.feature;

public class IllegalAttributeException extends Exception {
    private static final long serialVersionUID = 1L;
    public IllegalAttributeException(String message) { super(message); }
}
