/* Stand-in for the GIS host's UI API: an item of the map editor's toolbar (id and name). */
package net.jalvivia.udig.project.ui.internal.tool.display;

public class ModalItem {
    protected String id;
    protected String name;

    public String getId() {
        return id;
    }
}
