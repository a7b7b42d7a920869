/* Stand-in for the GIS host's catalog API: makes memory services, each backed by one store from
 * the given factory; its members are <service URL>#<type name>, one per type of the store, listed
 * anew on each call (so types made later show up). */
package net.jalvivia.udig.catalog.memory;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.geotools.data.DataStore;
import org.geotools.data.FeatureListener;
import org.geotools.data.FeatureSource;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureType;
import org.geotools.filter.Filter;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

import com.vividsolutions.jts.geom.Envelope;

import net.jalvivia.udig.catalog.IGeoResource;
import net.jalvivia.udig.catalog.IGeoResourceInfo;
import net.jalvivia.udig.catalog.IService;
import net.jalvivia.udig.catalog.internal.AbstractResource;
import net.jalvivia.udig.catalog.internal.AbstractService;

public class MemoryServiceExtensionImpl {
    private final MemoryDSFactory factory;

    public MemoryServiceExtensionImpl(MemoryDSFactory factory) {
        this.factory = factory;
    }

    public IService createService(URL id, Map<String, Serializable> params) {
        return new MemoryService(id, factory.createNewDS());
    }

    static class MemoryService extends AbstractService {
        private final ActiveMemoryDataStore store;
        private final Map<String, IGeoResource> resources = new HashMap<String, IGeoResource>();

        MemoryService(URL id, ActiveMemoryDataStore store) {
            super(id);
            this.store = store;
        }

        protected Object[] adaptees() {
            return new Object[] {store};
        }

        public synchronized List<IGeoResource> members(IProgressMonitor monitor) throws IOException {
            List<IGeoResource> list = new ArrayList<IGeoResource>();
            for (String type : store.getTypeNames()) {
                IGeoResource r = resources.get(type);
                if (r == null)
                    resources.put(type, r = resource(type));
                list.add(r);
            }
            resources.values().retainAll(list);
            return list;
        }

        private IGeoResource resource(final String type) throws IOException {
            return new AbstractResource(this, new URL(id, "#" + type)) {
                protected Object[] adaptees() throws IOException {
                    FeatureSource fs = new ReadOnlySource(store.getFeatureSource(type));
                    return new Object[] {fs, fs.getSchema(), store};
                }

                public IGeoResourceInfo getInfo(IProgressMonitor monitor) throws IOException {
                    FeatureSource fs = store.getFeatureSource(type);
                    CoordinateReferenceSystem crs = fs.getSchema().getDefaultGeometry() == null ? null
                            : fs.getSchema().getDefaultGeometry().getCoordinateSystem();
                    Envelope b = fs.getBounds();
                    return new IGeoResourceInfo(type, b == null || b.isNull() ? null : new ReferencedEnvelope(b, crs), crs);
                }
            };
        }
    }

    /** A memory resource's features are derived from other data: its layers read them only. */
    static class ReadOnlySource implements FeatureSource {
        private final FeatureSource source;

        ReadOnlySource(FeatureSource source) {
            this.source = source;
        }

        public DataStore getDataStore() {
            return source.getDataStore();
        }

        public FeatureType getSchema() {
            return source.getSchema();
        }

        public FeatureCollection getFeatures() throws IOException {
            return source.getFeatures();
        }

        public FeatureCollection getFeatures(Filter filter) throws IOException {
            return source.getFeatures(filter);
        }

        public Envelope getBounds() throws IOException {
            return source.getBounds();
        }

        public void addFeatureListener(FeatureListener listener) {
            source.addFeatureListener(listener);
        }

        public void removeFeatureListener(FeatureListener listener) {
            source.removeFeatureListener(listener);
        }
    }
}
