/* Stand-in for the feature library's feature API: a collection of features. */
package org.geotools.feature;

import java.util.Collection;

import com.vividsolutions.jts.geom.Envelope;

public interface FeatureCollection extends Collection<Feature> {
    FeatureIterator features();
    /** Envelope of all default geometries. */
    Envelope getBounds();
}
