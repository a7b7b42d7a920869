/* Stand-in for the GIS host's UI API: a category of modal tools (one of them handles the mouse). */
package net.jalvivia.udig.project.ui.internal.tool.display;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ModalToolCategory implements Iterable<ModalItem> {
    protected final List<ModalItem> items = new ArrayList<ModalItem>();

    public Iterator<ModalItem> iterator() {
        return items.iterator();
    }
}
