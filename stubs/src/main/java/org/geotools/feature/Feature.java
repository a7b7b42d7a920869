/* Stand-in for the feature library's feature API: a feature, i.e. attribute values of a feature type plus an id. */
package org.geotools.feature;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

public interface Feature {
    String getID();
    FeatureType getFeatureType();
    /** Value of the named attribute; null when unset or unknown. */
    Object getAttribute(String name);
    void setAttribute(String name, Object value) throws IllegalAttributeException;
    /** Value of the feature type's first geometry attribute. */
    Geometry getDefaultGeometry();
    /** Envelope of the default geometry (empty when there is none). */
    Envelope getBounds();
}
