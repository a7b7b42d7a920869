/* Stand-in for the feature library's styling API: how one rule draws a geometry. */
package org.geotools.styling;

public interface Symbolizer {
    void setGeometryPropertyName(String name);
}
