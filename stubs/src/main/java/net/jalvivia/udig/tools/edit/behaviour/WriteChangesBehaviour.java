/* Stand-in for the GIS host's edit-tool API: writes the map's edit feature to its layer's store
 * (added when new, its stored values replaced otherwise), undoably. */
package net.jalvivia.udig.tools.edit.behaviour;

import com.vividsolutions.jts.geom.Geometry;

import net.jalvivia.udig.project.command.UndoableMapCommand;
import net.jalvivia.udig.project.command.factory.EditCommandFactory;
import net.jalvivia.udig.tools.edit.Behaviour;
import net.jalvivia.udig.tools.edit.EditToolHandler;

public class WriteChangesBehaviour implements Behaviour {
    /** The edit feature is written whatever its geometry; the type the tool makes is not kept. */
    public WriteChangesBehaviour(Class<? extends Geometry> geomToCreate) {
    }

    public UndoableMapCommand getCommand(EditToolHandler handler) {
        return EditCommandFactory.getInstance().createWriteEditFeatureCommand();
    }
}
