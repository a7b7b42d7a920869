/* Stand-in for the GIS host's memory catalog API: a data store holding its feature types and features in memory. */
package net.jalvivia.udig.catalog.memory;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.geotools.data.DataStore;
import org.geotools.data.FeatureReader;
import org.geotools.data.FeatureSource;
import org.geotools.data.ListFeatureStore;
import org.geotools.data.Transaction;
import org.geotools.feature.FeatureType;

/**
 * Features of a type are read through {@link #getFeatureReader(String)}, which subclasses may
 * override to make features on the fly; by default it reads the features added to the type.
 */
public class ActiveMemoryDataStore implements DataStore {
    private final Map<String, ListFeatureStore.Content> types = new LinkedHashMap<String, ListFeatureStore.Content>();

    public ActiveMemoryDataStore() {
    }

    public synchronized String[] getTypeNames() throws IOException {
        return types.keySet().toArray(new String[0]);
    }

    public FeatureType getSchema(String typeName) throws IOException {
        return content(typeName).getSchema();
    }

    public synchronized void createSchema(FeatureType featureType) throws IOException {
        String name = featureType.getTypeName();
        if (types.containsKey(name)) throw new IOException("type " + name + " already exists");
        types.put(name, new TypeContent(featureType));
    }

    public void updateSchema(String typeName, FeatureType featureType) throws IOException {
        if (!typeName.equals(featureType.getTypeName())) {
            throw new IOException("cannot rename type " + typeName + " to " + featureType.getTypeName());
        }
        content(typeName).setSchema(featureType);
    }

    /** A FeatureStore over the type; its getFeatures reads through getFeatureReader(typeName). */
    public FeatureSource getFeatureSource(String typeName) throws IOException {
        return new ListFeatureStore(this, content(typeName));
    }

    /** Reads the features of the type (by default the ones added through its FeatureStore). */
    public FeatureReader getFeatureReader(String typeName) throws IOException {
        return ((TypeContent) content(typeName)).stored();
    }

    /**
     * Sets the transaction the type is read under. Changes apply at once, so a transaction is only
     * carried along: the store just checks that the type exists.
     */
    public void setTransaction(String typeName, Transaction transaction) throws IOException {
        content(typeName);
    }

    private synchronized ListFeatureStore.Content content(String typeName) throws IOException {
        ListFeatureStore.Content c = types.get(typeName);
        if (c == null) throw new IOException("no type " + typeName + " in this store");
        return c;
    }

    /** The features of one type; sources read them through getFeatureReader. */
    private final class TypeContent extends ListFeatureStore.Content {
        TypeContent(FeatureType schema) {
            super(schema);
        }

        @Override
        protected FeatureReader reader() throws IOException {
            return getFeatureReader(getSchema().getTypeName());
        }

        /** The features added to the type itself. */
        FeatureReader stored() throws IOException {
            return super.reader();
        }
    }
}
