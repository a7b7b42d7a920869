/* Stand-in for the feature library's styling API: a well-known shape ("square", "circle", ...) with fill and border. */
package org.geotools.styling;

import java.awt.Color;

public interface Mark {
    String getWellKnownName();
    Color getFillColor();
    Color getBorderColor();
    double getBorderWidth();
}
