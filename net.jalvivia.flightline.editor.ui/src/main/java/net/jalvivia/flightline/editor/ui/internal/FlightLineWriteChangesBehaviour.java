package net.jalvivia.flightline.editor.ui.internal;

import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.List;

import net.jalvivia.udig.project.command.UndoableMapCommand;
import net.jalvivia.udig.project.command.factory.SelectionCommandFactory;
import net.jalvivia.udig.tools.edit.EditToolHandler;
import net.jalvivia.udig.tools.edit.behaviour.WriteChangesBehaviour;

import org.geotools.feature.Feature;

/**
 * Extends WriteChangesBehaviour to add in the SetAttributesCommand which
 * ensures that the proper attributes are set on new features, even 
 * before they are ever 'saved'.
 */
public class FlightLineWriteChangesBehaviour extends WriteChangesBehaviour {

	public FlightLineWriteChangesBehaviour(Class<? extends Geometry> geomToCreate) {
		super(geomToCreate);
	}

	/**
	 * Wraps the resulting command in a composite command together
	 * with the SetAttributesCommand.
	 */
	@Override
	public UndoableMapCommand getCommand( EditToolHandler handler ) {

		// The base command is always built. It is returned unchanged when the edited feature has
		// not changed.
		UndoableMapCommand command = super.getCommand(handler);
		UndoableMapCommand attsCommand = null;
		// prevFeature is a static field of SetAttributesCommand, so this comparison is shared by
		// every instance of this behaviour.
		Feature previousFeature = SetAttributesCommand.prevFeature;
		Feature editFeature = handler.getContext().getEditManager().getEditFeature();
		
		/* if the previous and current feature ids are the same, then it means the same feature
		 * is being used and no attributes have to be set; if the ids are different, then get
		 * ready to set the attribute values
		 */
		if (previousFeature != null && editFeature != null) {
			// If either feature is null, the ids cannot be compared, and the attributes command is
			// added.
			if (previousFeature.getID().equals(editFeature.getID()))
				return command;
		}
        attsCommand = new SetAttributesCommand();

        // The write command goes first so the attributes are set on the feature it writes. The
        // composite undoes both as one step.
        List<UndoableMapCommand> commands=new ArrayList<UndoableMapCommand>();
        commands.add(command);
        commands.add(attsCommand);

        return SelectionCommandFactory.getInstance().createUndoableCompositeCommand(commands);
	}

}
