/* Stand-in for the GIS host's project API: a map layer over one catalog resource. When the
 * resource is a feature source, the layer forwards the store's FeatureEvents to its listeners as
 * EDIT_EVENT (new value: the FeatureEvent) and asks the map to redraw. */
package net.jalvivia.udig.project.internal;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.geotools.data.FeatureEvent;
import org.geotools.data.FeatureListener;
import org.geotools.data.FeatureSource;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.referencing.CRS;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

import com.vividsolutions.jts.geom.Envelope;

import net.jalvivia.udig.catalog.IGeoResource;
import net.jalvivia.udig.catalog.IGeoResourceInfo;
import net.jalvivia.udig.project.IBlackboard;
import net.jalvivia.udig.project.ILayer;
import net.jalvivia.udig.project.ILayerListener;
import net.jalvivia.udig.project.IStyleBlackboard;
import net.jalvivia.udig.project.LayerEvent;
import net.jalvivia.udig.project.LayerEvent.EventType;

public class Layer implements ILayer {
    private final Map map;
    private final IGeoResource resource;
    private final List<ILayerListener> listeners = new CopyOnWriteArrayList<ILayerListener>();
    private final Blackboard blackboard = new Blackboard(null);
    private final Blackboard styleBlackboard;
    private final FeatureSource source;
    private final FeatureListener forward = new FeatureListener() {
        public void changed(FeatureEvent event) {
            if (!deliver)
                return;
            fire(EventType.EDIT_EVENT, event);
            map.getRenderManager().refresh(Layer.this, event.getBounds());
        }
    };
    private volatile boolean deliver = true;
    private volatile boolean visible = true;
    private ReferencedEnvelope bounds;
    private CoordinateReferenceSystem crs;
    private String name;

    public Layer(Map map, IGeoResource resource) {
        this.map = map;
        this.resource = resource;
        this.styleBlackboard = new Blackboard(new Runnable() {
            public void run() {
                fire(EventType.STYLE, null);
                Layer.this.map.getRenderManager().refresh(Layer.this, null);
            }
        });
        FeatureSource fs = null;
        try {
            fs = resource.resolve(FeatureSource.class, null);
        } catch (IOException e) {
            // not a feature layer
        }
        source = fs;
        if (source != null)
            source.addFeatureListener(forward);
    }

    public URL getID() {
        return resource.getIdentifier();
    }

    public synchronized String getName() {
        if (name == null) {
            IGeoResourceInfo info = info();
            URL id = getID();
            name = info != null && info.getName() != null ? info.getName()
                    : id.getRef() != null ? id.getRef() : id.getPath();
        }
        return name;
    }

    public Map getMap() {
        return map;
    }

    public <T> T getResource(Class<T> resourceType, IProgressMonitor monitor) throws IOException {
        return resource.resolve(resourceType, monitor);
    }

    /** The layer's resource if it resolves to the class, else null. */
    public IGeoResource findGeoResource(Class<?> resourceType) {
        return resource.canResolve(resourceType) ? resource : null;
    }

    public synchronized CoordinateReferenceSystem getCRS() {
        if (crs == null) {
            IGeoResourceInfo info = info();
            crs = info != null ? info.getCRS() : null;
            if (crs == null)
                crs = map.getViewportModelInternal().getCRS();
            if (crs == null) {
                try {
                    crs = CRS.decode("EPSG:4326");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return crs;
    }

    public ReferencedEnvelope getBounds() {
        synchronized (this) {
            if (bounds != null)
                return bounds;
        }
        IGeoResourceInfo info = info();
        return info == null ? null : info.getBounds();
    }

    public void setBounds(ReferencedEnvelope bounds) {
        synchronized (this) {
            this.bounds = bounds;
        }
        fire(EventType.BOUNDS, bounds);
    }

    private IGeoResourceInfo info() {
        try {
            return resource.getInfo(null);
        } catch (IOException e) {
            return null;
        }
    }

    public IBlackboard getBlackboard() {
        return blackboard;
    }

    public IStyleBlackboard getStyleBlackboard() {
        return styleBlackboard;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Redraws the layer within the bounds (null: all of it) and tells the listeners. */
    public void refresh(Envelope bounds) {
        if (deliver)
            fire(EventType.REFRESH, bounds);
        map.getRenderManager().refresh(this, bounds);
    }

    /** Turns the delivery of this layer's events on or off. */
    public void eSetDeliver(boolean deliver) {
        this.deliver = deliver;
    }

    public void addListener(ILayerListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(ILayerListener listener) {
        listeners.remove(listener);
    }

    /** Detaches the layer from its store (when it leaves the map). */
    void dispose() {
        if (source != null)
            source.removeFeatureListener(forward);
    }

    private void fire(EventType type, Object newValue) {
        if (!deliver)
            return;
        LayerEvent event = new LayerEvent(type, newValue);
        for (ILayerListener l : listeners)
            l.refresh(event);
    }

    @Override
    public String toString() {
        return "Layer[" + getID() + "]";
    }
}
