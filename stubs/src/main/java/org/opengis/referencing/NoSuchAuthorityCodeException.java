/* Stand-in for the geo-referencing API: an authority code (e.g. "EPSG:4326") that is not known. */
package org.opengis.referencing;

public class NoSuchAuthorityCodeException extends FactoryException {
    private static final long serialVersionUID = 1L;
    public NoSuchAuthorityCodeException(String message) { super(message); }
}
