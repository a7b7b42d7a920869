/* Stand-in for the GIS host's edit-tool API: what an edit tool works on. */
package net.jalvivia.udig.tools.edit;

import net.jalvivia.udig.project.IEditManager;

public interface IToolContext {
    IEditManager getEditManager();
}
