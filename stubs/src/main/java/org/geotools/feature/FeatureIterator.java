/* Stand-in for the feature library's feature API: iterates over features. */
package org.geotools.feature;

import java.util.NoSuchElementException;

public interface FeatureIterator {
    boolean hasNext();
    Feature next() throws NoSuchElementException;
    /** Releases what the iteration holds; hasNext is false afterwards. */
    void close();
}
