/* Stand-in for the GIS host's edit-tool API: runs an edit tool's behaviours. */
package net.jalvivia.udig.tools.edit;

public class EditToolHandler {
    public IToolContext getContext() {
        return null;
    }
}
