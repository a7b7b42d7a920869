/* Stand-in for the feature library's data API: a feature store over one in-memory feature list shared by all sources of a type. */
package org.geotools.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.vividsolutions.jts.geom.Envelope;

import org.geotools.feature.AttributeType;
import org.geotools.feature.Feature;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureCollections;
import org.geotools.feature.FeatureType;
import org.geotools.feature.IllegalAttributeException;
import org.geotools.filter.Filter;

public class ListFeatureStore implements FeatureStore {

    /**
     * The features of one type. Every change is applied at once, then {@link #save()} runs and the
     * listeners of every source of the type get a {@link FeatureEvent#CHANGED} event ({@link FeatureEvent#REMOVED} for removals).
     */
    public static class Content {
        private FeatureType schema;
        private final List<Feature> features = new ArrayList<Feature>();
        private final List<Object[]> listeners = new CopyOnWriteArrayList<Object[]>();
        private long lastId;

        public Content(FeatureType schema) {
            this.schema = schema;
        }

        public synchronized FeatureType getSchema() {
            return schema;
        }

        /** Replaces the schema; kept features take over the values of attributes with the same names. */
        public synchronized void setSchema(FeatureType newSchema) throws IOException {
            for (int i = 0; i < features.size(); i++) {
                features.set(i, copy(newSchema, features.get(i), features.get(i).getID()));
            }
            schema = newSchema;
        }

        /** The stored features (live list; callers must not change it). */
        protected synchronized List<Feature> list() {
            return features;
        }

        /** Adds a feature read from storage under its own id; fires nothing. */
        public synchronized void load(Feature f) {
            features.add(f);
        }

        /** Sets the counter behind generated ids "typeName.n". */
        public synchronized void setLastId(long n) {
            lastId = n;
        }

        /** Reads the features; by default copies of the stored ones. */
        protected FeatureReader reader() throws IOException {
            final List<Feature> snapshot;
            synchronized (this) {
                snapshot = new ArrayList<Feature>(features);
            }
            final FeatureType type = getSchema();
            final Iterator<Feature> it = snapshot.iterator();
            return new FeatureReader() {
                public FeatureType getFeatureType() { return type; }
                public boolean hasNext() { return it.hasNext(); }
                public Feature next() throws IOException {
                    Feature f = it.next();
                    return copy(type, f, f.getID());
                }
                public void close() { }
            };
        }

        /** Writes the features out after a change; nothing to do for a store held in memory only. */
        protected void save() throws IOException {
        }

        synchronized Set<String> add(FeatureCollection fc, Envelope bounds) throws IOException {
            Set<String> ids = new LinkedHashSet<String>();
            for (Feature f : fc) {
                String id = f.getID();
                if (id == null || find(id) != null) {
                    do {
                        id = schema.getTypeName() + "." + (++lastId);
                    } while (find(id) != null);
                }
                Feature stored = copy(schema, f, id);
                features.add(stored);
                ids.add(id);
                bounds.expandToInclude(stored.getBounds());
            }
            save();
            return ids;
        }

        synchronized boolean modify(AttributeType[] types, Object[] values, Filter filter, Envelope bounds)
                throws IOException {
            boolean any = false;
            for (int i = 0; i < features.size(); i++) {
                Feature f = features.get(i);
                if (!filter.contains(f)) continue;
                Feature changed = copy(schema, f, f.getID());
                try {
                    for (int k = 0; k < types.length; k++) {
                        changed.setAttribute(types[k].getName(), values[k]);
                    }
                } catch (IllegalAttributeException e) {
                    throw new IOException(e.getMessage(), e);
                }
                bounds.expandToInclude(f.getBounds());
                bounds.expandToInclude(changed.getBounds());
                features.set(i, changed);
                any = true;
            }
            if (any) save();
            return any;
        }

        synchronized boolean remove(Filter filter, Envelope bounds) throws IOException {
            boolean any = false;
            for (Iterator<Feature> it = features.iterator(); it.hasNext();) {
                Feature f = it.next();
                if (filter.contains(f)) {
                    bounds.expandToInclude(f.getBounds());
                    it.remove();
                    any = true;
                }
            }
            if (any) save();
            return any;
        }

        private Feature find(String id) {
            for (Feature f : features) {
                if (id.equals(f.getID())) return f;
            }
            return null;
        }

        /** Tells every listener of every source of this type. */
        public void fireChanged(Envelope bounds) {
            fire(FeatureEvent.CHANGED, bounds);
        }

        public void fire(int type, Envelope bounds) {
            for (Object[] entry : listeners) {
                try {
                    ((FeatureListener) entry[1]).changed(
                            new FeatureEvent((FeatureSource) entry[0], type, bounds));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** A copy of f in the given schema, attributes matched by name. */
    public static Feature copy(FeatureType schema, Feature f, String id) throws IOException {
        Object[] values = new Object[schema.getAttributeCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = f.getAttribute(schema.getAttributeType(i).getName());
        }
        try {
            return schema.create(values, id);
        } catch (IllegalAttributeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private final DataStore dataStore;
    private final Content content;

    public ListFeatureStore(DataStore dataStore, Content content) {
        this.dataStore = dataStore;
        this.content = content;
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    public FeatureType getSchema() {
        return content.getSchema();
    }

    public FeatureCollection getFeatures() throws IOException {
        return getFeatures(Filter.NONE);
    }

    public FeatureCollection getFeatures(Filter filter) throws IOException {
        FeatureCollection result = FeatureCollections.newCollection();
        FeatureReader reader = content.reader();
        try {
            while (reader.hasNext()) {
                Feature f = reader.next();
                if (filter == null || filter.contains(f)) result.add(f);
            }
        } catch (IllegalAttributeException | NoSuchElementException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            reader.close();
        }
        return result;
    }

    /**
     * The bounds are always computed here, by reading a copy of every feature. The library's
     * FeatureSource.getBounds may instead return null when the bounds would be costly to find.
     */
    public Envelope getBounds() throws IOException {
        return getFeatures().getBounds();
    }

    public void addFeatureListener(FeatureListener listener) {
        content.listeners.add(new Object[] {this, listener});
    }

    public void removeFeatureListener(FeatureListener listener) {
        for (Object[] entry : content.listeners) {
            if (entry[0] == this && entry[1] == listener) content.listeners.remove(entry);
        }
    }

    public Set<String> addFeatures(FeatureCollection features) throws IOException {
        Envelope bounds = new Envelope();
        Set<String> ids = content.add(features, bounds);
        // This stub reports added features as a CHANGED event, because its FeatureEvent has no
        // type for additions. The library's FeatureEvent has a separate type for added features.
        if (!ids.isEmpty()) content.fireChanged(bounds);
        return ids;
    }

    public void modifyFeatures(AttributeType[] types, Object[] values, Filter filter) throws IOException {
        if (types.length != values.length) throw new IOException("attribute and value counts differ");
        Envelope bounds = new Envelope();
        if (content.modify(types, values, filter, bounds)) content.fireChanged(bounds);
    }

    public void modifyFeatures(AttributeType type, Object value, Filter filter) throws IOException {
        modifyFeatures(new AttributeType[] {type}, new Object[] {value}, filter);
    }

    public void removeFeatures(Filter filter) throws IOException {
        Envelope bounds = new Envelope();
        if (content.remove(filter, bounds)) content.fire(FeatureEvent.REMOVED, bounds);
    }

    /** Changes apply at once, so the transaction is not kept. */
    public void setTransaction(Transaction transaction) {
    }
}
