/* Stand-in for the feature library's data API: read access to the features of one type. */
package org.geotools.data;

import java.io.IOException;

import com.vividsolutions.jts.geom.Envelope;

import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureType;
import org.geotools.filter.Filter;

public interface FeatureSource {
    DataStore getDataStore();
    FeatureType getSchema();
    /** All features (copies; changing them does not change the store). */
    FeatureCollection getFeatures() throws IOException;
    /** The features the filter contains. */
    FeatureCollection getFeatures(Filter filter) throws IOException;
    /** Envelope of all features. */
    Envelope getBounds() throws IOException;
    void addFeatureListener(FeatureListener listener);
    void removeFeatureListener(FeatureListener listener);
}
