/* Stand-in for the GIS host's graphics API: drawing on a map display, in pixels. */
package net.jalvivia.udig.ui.graphics;

import java.awt.Color;
import java.awt.Shape;

public interface ViewportGraphics {
    void drawLine(int x1, int y1, int x2, int y2);

    /** The area being drawn, in pixels; null for all of the display. */
    Shape getClip();

    Color getColor();

    void setColor(Color color);

    /** style: 1 solid, 2 dash, 3 dot, 4 dash-dot, 5 dash-dot-dot; width in pixels. */
    void setStroke(int style, int width);
}
