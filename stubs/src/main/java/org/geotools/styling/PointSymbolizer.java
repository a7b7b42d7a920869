/* Stand-in for the feature library's styling API: draws points with a graphic. */
package org.geotools.styling;

public interface PointSymbolizer extends Symbolizer {
    Graphic getGraphic();
    void setGraphic(Graphic graphic);
}
