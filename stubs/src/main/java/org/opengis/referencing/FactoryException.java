/* Stand-in for the geo-referencing API: failure of a referencing factory. */
package org.opengis.referencing;

public class FactoryException extends Exception {
    private static final long serialVersionUID = 1L;
    public FactoryException(String message) { super(message); }
    public FactoryException(String message, Throwable cause) { super(message, cause); }
}
