/* Stand-in for the GIS host's edit-tool API: writes the edit feature to its layer's store. */
package net.jalvivia.udig.tools.edit.behaviour;

import com.vividsolutions.jts.geom.Geometry;

import net.jalvivia.udig.project.command.UndoableMapCommand;
import net.jalvivia.udig.tools.edit.Behaviour;
import net.jalvivia.udig.tools.edit.EditToolHandler;

public class WriteChangesBehaviour implements Behaviour {
    public WriteChangesBehaviour(Class<? extends Geometry> geomToCreate) {
    }

    public UndoableMapCommand getCommand(EditToolHandler handler) {
        return null;
    }
}
