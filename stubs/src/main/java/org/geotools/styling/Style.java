/* Stand-in for the feature library's styling API: a layer style. */
package org.geotools.styling;

public interface Style {
    FeatureTypeStyle[] getFeatureTypeStyles();
    void setFeatureTypeStyles(FeatureTypeStyle[] styles);
}
