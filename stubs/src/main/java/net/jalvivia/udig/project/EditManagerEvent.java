/* Stand-in for the GIS host's project API: a change of a map's edit state. */
package net.jalvivia.udig.project;

public class EditManagerEvent {
    /** The edit feature changed; the new value is the Feature (or null). */
    public static final int EDIT_FEATURE = 1;
    /** The edit layer changed; the new value is the ILayer. */
    public static final int EDIT_LAYER = 2;
    /** The selected layer changed; the new value is the ILayer. */
    public static final int SELECTED_LAYER = 3;

    private final IEditManager source;
    private final int type;
    private final Object newValue;

    public EditManagerEvent(IEditManager source, int type, Object newValue) {
        this.source = source;
        this.type = type;
        this.newValue = newValue;
    }

    public IEditManager getSource() {
        return source;
    }

    public int getType() {
        return type;
    }

    public Object getNewValue() {
        return newValue;
    }
}
