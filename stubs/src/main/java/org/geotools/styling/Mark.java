/* Stand-in for the feature library's styling API: a mark's fill and border (the map editor draws every mark as a square). */
package org.geotools.styling;

import java.awt.Color;

public interface Mark {
    Color getFillColor();
    Color getBorderColor();
}
