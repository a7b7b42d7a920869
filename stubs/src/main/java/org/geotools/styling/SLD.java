/* Stand-in for the feature library's styling API: colour helpers. */
package org.geotools.styling;

import java.awt.Color;

public final class SLD {
    private SLD() {
    }

    /** "#RRGGBB" in upper case, e.g. "#FF0000" for red. */
    public static String colorToHex(Color c) {
        return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }
}
