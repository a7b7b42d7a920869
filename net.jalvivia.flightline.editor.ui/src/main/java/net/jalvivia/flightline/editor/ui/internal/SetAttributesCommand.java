package net.jalvivia.flightline.editor.ui.internal;

import java.util.ArrayList;
import java.util.List;

import net.jalvivia.flightline.editor.ui.Constants;
import net.jalvivia.flightline.editor.ui.FlightlineEditorPlugin;
import net.jalvivia.udig.project.ILayer;
import net.jalvivia.udig.project.command.AbstractCommand;
import net.jalvivia.udig.project.command.UndoableMapCommand;
import net.jalvivia.udig.project.command.factory.EditCommandFactory;
import net.jalvivia.udig.project.command.factory.SelectionCommandFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.geotools.feature.Feature;

/**
 * Sets the attributes of a new edit feature: its line ID to the edit layer's current line ID
 * (seeded by {@link FlightlineEditorPlugin#findFirstUnusedLineID(ILayer)}) and its interpolated
 * flag to 0, written to the layer's store. Rollback puts the old values back.
 */
public class SetAttributesCommand extends AbstractCommand implements UndoableMapCommand {

	/**
	 * The feature whose attributes were set last.
	 */
	static Feature prevFeature;

	private UndoableMapCommand setCommand;

	private Feature oldPrevFeature;

	public void run( IProgressMonitor monitor ) throws Exception {
		Feature feature = getMap().getEditManager().getEditFeature();
		ILayer layer = getMap().getEditManager().getEditLayer();
		FlightlineEditorPlugin.findFirstUnusedLineID(layer);
		Integer lineID = layer.getBlackboard().getInteger(Constants.CURRENT_LINE_ID);

		List<UndoableMapCommand> commands = new ArrayList<UndoableMapCommand>();
		commands.add(EditCommandFactory.getInstance().createSetAttributeCommand(feature, layer, Constants.ATTR_LINE_ID, lineID));
		commands.add(EditCommandFactory.getInstance().createSetAttributeCommand(feature, layer, Constants.ATTR_INTERPOLATED, 0));
		setCommand = SelectionCommandFactory.getInstance().createUndoableCompositeCommand(commands);
		setCommand.setMap(getMap());
		setCommand.run(monitor);

		oldPrevFeature = prevFeature;
		prevFeature = feature;
	}

	public void rollback( IProgressMonitor monitor ) throws Exception {
		setCommand.rollback(monitor);
		prevFeature = oldPrevFeature;
	}
}
