/* Stand-in for the feature library's styling API: the rules for one feature type. */
package org.geotools.styling;

public interface FeatureTypeStyle {
    Rule[] getRules();
}
