/* Stand-in for the feature library's data API: read and write access to the features of one type. */
package org.geotools.data;

import java.io.IOException;
import java.util.Set;

import org.geotools.feature.AttributeType;
import org.geotools.feature.FeatureCollection;
import org.geotools.filter.Filter;

public interface FeatureStore extends FeatureSource {
    /** Adds the features (keeping their ids unless taken) and returns the ids they are stored under. */
    Set<String> addFeatures(FeatureCollection features) throws IOException;
    /** Sets the attributes (matched by name) to the values on every feature the filter contains. */
    void modifyFeatures(AttributeType[] types, Object[] values, Filter filter) throws IOException;
    void modifyFeatures(AttributeType type, Object value, Filter filter) throws IOException;
    void removeFeatures(Filter filter) throws IOException;
    void setTransaction(Transaction transaction);
}
