/* Stand-in for the feature library's styling API: the symbol drawn for a point. */
package org.geotools.styling;

public interface Graphic {
    /** The mark, or null. */
    Mark getMark();
}
