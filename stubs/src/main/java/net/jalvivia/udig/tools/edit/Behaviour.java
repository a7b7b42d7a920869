/* Stand-in for the GIS host's edit-tool API: one step of an edit tool's behaviour, giving the
 * command to run for the tool's current edit. */
package net.jalvivia.udig.tools.edit;

import net.jalvivia.udig.project.command.UndoableMapCommand;

public interface Behaviour {
    /** The command for the handler's current edit, or null for none. */
    UndoableMapCommand getCommand(EditToolHandler handler);
}
