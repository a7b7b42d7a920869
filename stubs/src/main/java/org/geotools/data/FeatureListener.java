/* Stand-in for the feature library's data API: told when features of a source change. */
package org.geotools.data;

public interface FeatureListener {
    void changed(FeatureEvent featureEvent);
}
