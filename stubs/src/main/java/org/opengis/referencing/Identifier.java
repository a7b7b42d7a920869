/* Stand-in for the geo-referencing API: the name of a referencing object. */
package org.opengis.referencing;

public interface Identifier {
    /** The name itself, e.g. "WGS 84". */
    String getCode();
}
