/* Stand-in for the feature library's filter API: a test on features. */
package org.geotools.filter;

import org.geotools.feature.Feature;

public interface Filter {
    /** Geometry filter type: bounding boxes intersect. */
    short GEOMETRY_BBOX = 4;
    /** Compare filter type: left value equals right value. */
    short COMPARE_EQUALS = 14;

    /** Matches every feature. */
    Filter NONE = new AbstractFilterImpl() {
        public boolean contains(Feature feature) {
            return true;
        }
    };

    /** Whether the feature passes this filter. */
    boolean contains(Feature feature);

    void accept(FilterVisitor visitor);

    /** A new filter matching what this one does not; this filter is left unchanged. */
    Filter not();
}
