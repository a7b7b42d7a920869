/* Stand-in for the GIS host's edit-tool API: hands an edit tool's behaviours the map they work on. */
package net.jalvivia.udig.tools.edit;

import net.jalvivia.udig.project.IEditManager;
import net.jalvivia.udig.project.internal.Map;

public class EditToolHandler {
    private final IToolContext context;

    public EditToolHandler(final Map map) {
        context = new IToolContext() {
            public IEditManager getEditManager() {
                return map.getEditManager();
            }
        };
    }

    public IToolContext getContext() {
        return context;
    }
}
