/* Stand-in for the GIS host's command API: commands that edit features and the edit state. Every
 * write goes to the layer's FeatureStore at once. */
package net.jalvivia.udig.project.command.factory;

import java.io.IOException;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.geotools.data.FeatureStore;
import org.geotools.feature.AttributeType;
import org.geotools.feature.Feature;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureCollections;
import org.geotools.feature.FeatureIterator;
import org.geotools.filter.AbstractFilterImpl;
import org.geotools.filter.Filter;

import net.jalvivia.udig.project.ILayer;
import net.jalvivia.udig.project.command.AbstractCommand;
import net.jalvivia.udig.project.command.UndoableMapCommand;
import net.jalvivia.udig.project.internal.EditManager;
import net.jalvivia.udig.project.internal.Layer;

public class EditCommandFactory {
    private static final EditCommandFactory INSTANCE = new EditCommandFactory();

    public static EditCommandFactory getInstance() {
        return INSTANCE;
    }

    /** A filter containing the features with one of these ids. */
    public static Filter idFilter(final Set<String> ids) {
        return new AbstractFilterImpl() {
            public boolean contains(Feature feature) {
                return ids.contains(feature.getID());
            }
        };
    }

    static FeatureStore store(ILayer layer) throws IOException {
        FeatureStore store = layer.getResource(FeatureStore.class, null);
        if (store == null)
            throw new IOException("Layer " + layer.getName() + " is not writable");
        return store;
    }

    /** Sets one attribute of the feature and writes it to the layer's store; undo puts the old value back. */
    public UndoableMapCommand createSetAttributeCommand(final Feature feature, final ILayer layer,
            final String name, final Object value) {
        return new Undoable("Set " + name) {
            private Object old;

            public void run(IProgressMonitor monitor) throws Exception {
                old = feature.getAttribute(name);
                set(value);
            }

            public void rollback(IProgressMonitor monitor) throws Exception {
                set(old);
            }

            private void set(Object v) throws Exception {
                feature.setAttribute(name, v);
                FeatureStore store = store(layer);
                AttributeType type = store.getSchema().getAttributeType(name);
                if (type != null)
                    store.modifyFeatures(type, v, idFilter(Set.of(feature.getID())));
            }
        };
    }

    /** Makes the feature and layer the map's edit feature and edit layer; undo restores the old ones. */
    public UndoableMapCommand createSetEditFeatureCommand(final Feature feature, final ILayer layer) {
        return new Undoable("Set edit feature") {
            private Feature oldFeature;
            private Layer oldLayer;

            public void run(IProgressMonitor monitor) {
                EditManager em = getMap().getEditManagerInternal();
                oldFeature = em.getEditFeature();
                oldLayer = em.getEditLayer();
                em.setEditFeature(feature, (Layer) layer);
            }

            public void rollback(IProgressMonitor monitor) {
                getMap().getEditManagerInternal().setEditFeature(oldFeature, oldLayer);
            }
        };
    }

    /**
     * Writes the map's edit feature to the edit layer's store: its attribute values replace those of
     * the stored feature with its id, or it is added when the store has none. Undo restores the
     * old values or removes the added feature.
     */
    public UndoableMapCommand createWriteEditFeatureCommand() {
        return new Undoable("Write edit feature") {
            private FeatureStore store;
            private Set<String> added;
            private Object[] oldValues;
            private Feature feature;

            public void run(IProgressMonitor monitor) throws Exception {
                EditManager em = getMap().getEditManagerInternal();
                feature = em.getEditFeature();
                if (feature == null || em.getEditLayer() == null)
                    return;
                store = store(em.getEditLayer());
                Filter filter = idFilter(Set.of(feature.getID()));
                AttributeType[] types = store.getSchema().getAttributeTypes();
                FeatureIterator it = store.getFeatures(filter).features();
                if (it.hasNext()) {
                    Feature stored = it.next();
                    oldValues = values(stored, types);
                    store.modifyFeatures(types, values(feature, types), filter);
                } else {
                    FeatureCollection fc = FeatureCollections.newCollection();
                    fc.add(feature);
                    added = store.addFeatures(fc);
                }
            }

            public void rollback(IProgressMonitor monitor) throws Exception {
                if (store == null)
                    return;
                if (added != null)
                    store.removeFeatures(idFilter(added));
                else
                    store.modifyFeatures(store.getSchema().getAttributeTypes(), oldValues,
                            idFilter(Set.of(feature.getID())));
            }
        };
    }

    private static Object[] values(Feature f, AttributeType[] types) {
        Object[] v = new Object[types.length];
        for (int i = 0; i < types.length; i++)
            v[i] = f.getAttribute(types[i].getName());
        return v;
    }

    /** Base of the undoable commands made here. */
    abstract static class Undoable extends AbstractCommand implements UndoableMapCommand {
        private final String name;

        Undoable(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
