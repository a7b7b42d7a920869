/* Stand-in for the feature library's data API: a store of feature types and their features. */
package org.geotools.data;

import java.io.IOException;

import org.geotools.feature.FeatureType;

public interface DataStore {
    String[] getTypeNames() throws IOException;
    FeatureType getSchema(String typeName) throws IOException;
    void createSchema(FeatureType featureType) throws IOException;
    void updateSchema(String typeName, FeatureType featureType) throws IOException;
    /** A source (a FeatureStore when the store is writable) over the features of the type. */
    FeatureSource getFeatureSource(String typeName) throws IOException;
}
