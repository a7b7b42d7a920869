/* Stand-in for the feature library's feature API: makes feature collections. */
package org.geotools.feature;

import java.util.ArrayList;
import java.util.Iterator;

import com.vividsolutions.jts.geom.Envelope;

public final class FeatureCollections {
    private FeatureCollections() {
    }

    /** A new, empty, mutable collection. */
    public static FeatureCollection newCollection() {
        return new ListCollection();
    }

    private static final class ListCollection extends ArrayList<Feature> implements FeatureCollection {
        private static final long serialVersionUID = 1L;

        public FeatureIterator features() {
            final Iterator<Feature> it = iterator();
            return new FeatureIterator() {
                private boolean closed;
                public boolean hasNext() { return !closed && it.hasNext(); }
                public Feature next() { return it.next(); }
                // the features are held in memory, so there is nothing else to release
                public void close() { closed = true; }
            };
        }

        public Envelope getBounds() {
            Envelope env = new Envelope();
            for (Feature f : this) env.expandToInclude(f.getBounds());
            return env;
        }
    }
}
