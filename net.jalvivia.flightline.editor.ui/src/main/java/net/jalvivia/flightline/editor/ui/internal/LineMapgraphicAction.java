/*
 * Plugs LineMapgraphic into the inherited map-graphic toggle by returning its extension ID and its
 * class through the two overridden hooks.
 */
package net.jalvivia.flightline.editor.ui.internal;

import net.jalvivia.udig.mapgraphic.AbstractToggleMapGraphicAction;
import net.jalvivia.udig.mapgraphic.MapGraphic;

import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Toggles the {@link LineMapgraphic} on the current map.
 */
public class LineMapgraphicAction extends AbstractToggleMapGraphicAction implements IWorkbenchWindowActionDelegate {

	@Override
	protected String getExtensionID() {
		return LineMapgraphic.ID;
	}

	/**
	 * Keep this class consistent with the ID returned above, since both hooks name the same
	 * graphic.
	 */
	@Override
	protected Class<? extends MapGraphic> getMapGraphicClass() {
		return LineMapgraphic.class;
	}
}
