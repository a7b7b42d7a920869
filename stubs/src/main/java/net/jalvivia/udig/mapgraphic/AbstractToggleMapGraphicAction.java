/* Stand-in for the GIS host's map-graphic API: a workbench action adding or removing a map
 * graphic layer on the current map. */
package net.jalvivia.udig.mapgraphic;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public abstract class AbstractToggleMapGraphicAction implements IWorkbenchWindowActionDelegate {
    protected abstract String getExtensionID();

    protected abstract Class<? extends MapGraphic> getMapGraphicClass();

    public void init(IWorkbenchWindow window) {
    }

    public void dispose() {
    }

    public void run(IAction action) {
        throw new UnsupportedOperationException();
    }

    public void selectionChanged(IAction action, ISelection selection) {
    }
}
