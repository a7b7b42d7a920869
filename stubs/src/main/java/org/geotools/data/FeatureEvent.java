/* Stand-in for the feature library's data API: features of a source changed within some bounds. */
package org.geotools.data;

import java.util.EventObject;

import com.vividsolutions.jts.geom.Envelope;

public class FeatureEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    /** Features were added or modified. */
    public static final int CHANGED = 0;
    /** Features were removed. */
    public static final int REMOVED = -1;

    private final int type;
    private final Envelope bounds;

    public FeatureEvent(FeatureSource source, int type, Envelope bounds) {
        super(source);
        this.type = type;
        this.bounds = bounds;
    }

    /** The source the listener was registered with. */
    public FeatureSource getFeatureSource() {
        return (FeatureSource) getSource();
    }

    public int getEventType() {
        return type;
    }

    /** Bounds of the changed features (old and new positions); empty when none have a geometry. */
    public Envelope getBounds() {
        return bounds;
    }
}
