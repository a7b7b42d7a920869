/* Stand-in for the feature library's filter API: an expression evaluated against a feature. */
package org.geotools.filter;

import org.geotools.feature.Feature;

public interface Expression {
    /** The value of this expression for the given feature (literals ignore the feature). */
    Object evaluate(Feature feature);
}
