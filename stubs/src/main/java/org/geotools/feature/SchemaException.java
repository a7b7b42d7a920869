/* Stand-in for the feature library's feature API: a feature type that cannot be built. */
package org.geotools.feature;

public class SchemaException extends Exception {
    private static final long serialVersionUID = 1L;
    public SchemaException(String message) { super(message); }
}
