/* Stand-in for the GIS host's project API: a plain map-backed blackboard; an optional action runs
 * after each change. */
package net.jalvivia.udig.project.internal;

import java.util.HashMap;

import net.jalvivia.udig.project.IStyleBlackboard;

public class Blackboard implements IStyleBlackboard {
    private final java.util.Map<String, Object> values = new HashMap<String, Object>();
    private final Runnable onChange;

    public Blackboard(Runnable onChange) {
        this.onChange = onChange;
    }

    public synchronized boolean contains(String key) {
        return values.containsKey(key);
    }

    public synchronized Object get(String key) {
        return values.get(key);
    }

    public Integer getInteger(String key) {
        Object v = get(key);
        return v instanceof Integer ? (Integer) v : null;
    }

    public void put(String key, Object value) {
        synchronized (this) {
            values.put(key, value);
        }
        if (onChange != null)
            onChange.run();
    }

    public void putInteger(String key, int value) {
        put(key, Integer.valueOf(value));
    }
}
