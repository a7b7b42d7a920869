package net.jalvivia.flightline.editor.ui.internal;

import net.jalvivia.flightline.editor.ui.FlightlineEditorPlugin;
import net.jalvivia.udig.project.ILayer;
import net.jalvivia.udig.project.interceptor.MapInterceptor;
import net.jalvivia.udig.project.internal.Layer;
import net.jalvivia.udig.project.internal.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Attached to the flightline edit type, this simply forces the feature recorded points towards
 * to be the default edit type.
 */
public class LockEditLayer implements MapInterceptor {

	public void run(Map map) {
		ILayer layer = FlightlineEditorPlugin.retrievePointLayer(map);
		// With no point layer there is nothing to lock.
		if (layer == null) {
			return;
		}
		if (map == null) {
			String msg = "LockEditLayer map interceptor: Provided map is null";
			Status status = new Status(IStatus.ERROR, "net.jalvivia.flightline.editor.ui", 0, msg, null);
			FlightlineEditorPlugin.getDefault().getLog().log(status);	
			return;
		}
		if (map.getEditManagerInternal() == null) {
			String msg = "LockEditLayer map interceptor: Map's editManager is null";
			Status status = new Status(IStatus.ERROR, "net.jalvivia.flightline.editor.ui", 0, msg, null);
			FlightlineEditorPlugin.getDefault().getLog().log(status);	
			return;
		}
		// ugly internal cast, but that's the game.
		map.getEditManagerInternal().setEditFeature(null, (Layer) layer);
		// The line above makes the point layer the edit layer and clears the edit feature. Locking
		// after that keeps that layer as the edit layer.
		map.getEditManagerInternal().setEditLayerLocked(true);
	}

}
