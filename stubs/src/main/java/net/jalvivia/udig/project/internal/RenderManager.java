/* Stand-in for the GIS host's project API: passes redraw requests on to the map's display. */
package net.jalvivia.udig.project.internal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.vividsolutions.jts.geom.Envelope;

import net.jalvivia.udig.project.ILayer;
import net.jalvivia.udig.project.IRenderManager;

public class RenderManager implements IRenderManager {
    private final List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();

    public void refresh(ILayer layer, Envelope bounds) {
        for (Runnable r : listeners) {
            try {
                r.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }
}
