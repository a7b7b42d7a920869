/* Stand-in for the feature library's styling API: draws lines with a stroke. */
package org.geotools.styling;

public interface LineSymbolizer extends Symbolizer {
    Stroke getStroke();
    void setStroke(Stroke stroke);
}
