/* Stand-in for the GIS host's UI API: a category of action tools (run once per click). */
package net.jalvivia.udig.project.ui.internal.tool.display;

import java.util.ArrayList;
import java.util.List;

public class ActionToolCategory {
    public List<ModalItem> items = new ArrayList<ModalItem>();
}
