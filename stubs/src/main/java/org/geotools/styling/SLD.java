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

    /** A Color from a Color or a "#RRGGBB" string; null for anything else. */
    public static Color toColor(Object value) {
        if (value instanceof Color) return (Color) value;
        if (value instanceof String) {
            try {
                return Color.decode(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
