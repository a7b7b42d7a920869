/* Stand-in for the GIS host's map-graphic API: a workbench action adding the map graphic (the
 * catalog resource MapGraphicService.SERVICE_URL#<extension id>) to the current map as a layer,
 * or removing it when the map already shows it. */
package net.jalvivia.udig.mapgraphic;

import java.net.URL;
import java.util.Collections;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

import net.jalvivia.udig.catalog.CatalogPlugin;
import net.jalvivia.udig.catalog.IGeoResource;
import net.jalvivia.udig.mapgraphic.internal.MapGraphicService;
import net.jalvivia.udig.project.internal.Layer;
import net.jalvivia.udig.project.internal.Map;
import net.jalvivia.udig.project.ui.ApplicationGIS;
import net.jalvivia.udig.ui.PlatformGIS;

public abstract class AbstractToggleMapGraphicAction implements IWorkbenchWindowActionDelegate {
    protected IWorkbenchWindow window;

    /** The id of the map graphic's extension. */
    protected abstract String getExtensionID();

    protected abstract Class<? extends MapGraphic> getMapGraphicClass();

    public void init(IWorkbenchWindow window) {
        this.window = window;
    }

    public void dispose() {
        window = null;
    }

    public void run(IAction action) {
        Map map = (Map) ApplicationGIS.getActiveMap();
        if (map == null)
            return;
        try {
            URL id = new URL(MapGraphicService.SERVICE_URL, "#" + getExtensionID()); //$NON-NLS-1$
            Layer shown = map.findLayer(id);
            if (shown != null) {
                map.removeLayer(shown);
                return;
            }
            IGeoResource resource = CatalogPlugin.getDefault().findResource(id);
            if (resource == null || !getMapGraphicClass().isInstance(resource.resolve(MapGraphic.class, null)))
                throw new IllegalStateException("No map graphic " + getMapGraphicClass().getName() + " at " + id); //$NON-NLS-1$ //$NON-NLS-2$
            ApplicationGIS.addLayersToMap(map, Collections.singletonList(resource), map.getMapLayers().size());
        } catch (Exception e) {
            PlatformGIS.log("Cannot toggle the map graphic " + getExtensionID(), e); //$NON-NLS-1$
        }
    }

    /** The action works on the current map whatever is selected. */
    public void selectionChanged(IAction action, ISelection selection) {
    }
}
