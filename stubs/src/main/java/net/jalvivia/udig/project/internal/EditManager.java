/* Stand-in for the GIS host's project API: a map's edit state (edit feature, edit layer, selected
 * layer, lock) and the map's transaction; listeners hear every change. */
package net.jalvivia.udig.project.internal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.geotools.data.DefaultTransaction;
import org.geotools.data.Transaction;
import org.geotools.feature.Feature;

import net.jalvivia.udig.project.EditManagerEvent;
import net.jalvivia.udig.project.IEditManager;
import net.jalvivia.udig.project.IEditManagerListener;
import net.jalvivia.udig.project.ILayer;

public class EditManager implements IEditManager {
    private final Map map;
    private final List<IEditManagerListener> listeners = new CopyOnWriteArrayList<IEditManagerListener>();
    private final Transaction transaction = new DefaultTransaction();
    private Feature editFeature;
    private Layer editLayer;
    private Layer selectedLayer;
    private boolean locked;

    public EditManager(Map map) {
        this.map = map;
    }

    public Map getMap() {
        return map;
    }

    public synchronized Feature getEditFeature() {
        return editFeature;
    }

    public synchronized Layer getEditLayer() {
        return editLayer;
    }

    public synchronized Layer getSelectedLayer() {
        return selectedLayer;
    }

    public synchronized void setEditLayerLocked(boolean locked) {
        this.locked = locked;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * Makes the feature the edit feature and the layer (when not null) the edit layer; a locked
     * edit layer stays. Fires an EDIT_LAYER (2) event when the layer changed, then an EDIT_FEATURE
     * event with the feature as new value when the feature changed.
     */
    public void setEditFeature(Feature feature, Layer layer) {
        Feature oldFeature;
        Layer oldLayer;
        synchronized (this) {
            oldFeature = editFeature;
            oldLayer = editLayer;
            editFeature = feature;
            if (layer != null && !(locked && editLayer != null))
                editLayer = layer;
        }
        if (oldLayer != editLayer)
            fire(EditManagerEvent.EDIT_LAYER, editLayer);
        if (oldFeature != feature)
            fire(EditManagerEvent.EDIT_FEATURE, feature);
    }

    public void setSelectedLayer(Layer layer) {
        Layer old;
        synchronized (this) {
            old = selectedLayer;
            selectedLayer = layer;
        }
        if (old != layer)
            fire(EditManagerEvent.SELECTED_LAYER, layer);
    }

    /** Forgets the edit feature and layer if they belong to this layer (it left the map). */
    void layerRemoved(ILayer layer) {
        if (getEditLayer() == layer) {
            synchronized (this) {
                locked = false;
            }
            setEditFeature(null, null);
            synchronized (this) {
                editLayer = null;
            }
            fire(EditManagerEvent.EDIT_LAYER, null);
        }
        if (getSelectedLayer() == layer)
            setSelectedLayer(null);
    }

    public void addListener(IEditManagerListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(IEditManagerListener listener) {
        listeners.remove(listener);
    }

    private void fire(int type, Object newValue) {
        EditManagerEvent event = new EditManagerEvent(this, type, newValue);
        for (IEditManagerListener l : listeners)
            l.changed(event);
    }
}
