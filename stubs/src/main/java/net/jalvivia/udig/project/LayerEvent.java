/* Stand-in for the GIS host's project API: a change of a layer. For EDIT_EVENT the new value is the
 * FeatureEvent of the layer's store. */
package net.jalvivia.udig.project;

public class LayerEvent {
    public enum EventType {
        EDIT_EVENT, FILTER, STYLE, VISIBILITY, BOUNDS, REFRESH
    }

    private final EventType type;
    private final Object newValue;

    public LayerEvent(EventType type, Object newValue) {
        this.type = type;
        this.newValue = newValue;
    }

    public EventType getType() {
        return type;
    }

    public Object getNewValue() {
        return newValue;
    }
}
