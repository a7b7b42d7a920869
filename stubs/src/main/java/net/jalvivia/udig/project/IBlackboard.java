/* Stand-in for the GIS host's project API: a key/value store attached to a layer or map. */
package net.jalvivia.udig.project;

public interface IBlackboard {
    boolean contains(String key);

    Object get(String key);

    Integer getInteger(String key);

    void put(String key, Object value);

    void putInteger(String key, int value);
}
