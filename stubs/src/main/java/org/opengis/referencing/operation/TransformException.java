/* Stand-in for the geo-referencing API: failure while transforming coordinates. */
package org.opengis.referencing.operation;

public class TransformException extends Exception {
    private static final long serialVersionUID = 1L;
    public TransformException(String message) { super(message); }
    public TransformException(String message, Throwable cause) { super(message, cause); }
}
