/* Stand-in for the GIS host's UI API: the current map, opening maps in the map editor (always in
 * the display thread), adding layers, and loading saved maps (.umap). */
package net.jalvivia.udig.project.ui;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

import net.jalvivia.udig.catalog.IGeoResource;
import net.jalvivia.udig.project.IMap;
import net.jalvivia.udig.project.IProjectElement;
import net.jalvivia.udig.project.internal.Map;
import net.jalvivia.udig.project.internal.Project;
import net.jalvivia.udig.project.internal.commands.AddLayersCommand;
import net.jalvivia.udig.project.ui.internal.MapEditor;
import net.jalvivia.udig.ui.PlatformGIS;

public class ApplicationGIS {
    /** Adds a layer per resource to the map from the index on (through the map's command). */
    public static void addLayersToMap(IMap map, List<? extends IGeoResource> resources, int index) {
        ((Map) map).sendCommandSync(new AddLayersCommand(new ArrayList<IGeoResource>(resources), index));
    }

    /** The map of the map editor that last had the focus, or null. */
    public static IMap getActiveMap() {
        return MapEditor.getLastActiveMap();
    }

    /** Reads a saved map (.umap) into the project. */
    public static IProjectElement loadProjectElement(URL url, Project project) throws IOException {
        return Map.load(url, project);
    }

    /** Opens (or brings up) the map editor of the map; waits for it unless wait is false. */
    public static void openMap(final IMap map, boolean wait) {
        Runnable open = () -> {
            IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            if (w == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0)
                w = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
            IWorkbenchPage page = w == null ? null : w.getActivePage();
            if (page == null)
                throw new IllegalStateException("No workbench page to open " + map.getName()); //$NON-NLS-1$
            try {
                page.openEditor(new MapEditor.Input((Map) map), MapEditor.ID, true);
            } catch (PartInitException e) {
                PlatformGIS.log("Cannot open map " + map.getName(), e); //$NON-NLS-1$
            }
        };
        if (wait)
            PlatformGIS.syncInDisplayThread(open);
        else
            PlatformGIS.asyncInDisplayThread(open);
    }

    /** Opens a project element; a map opens in the map editor. */
    public static void openProjectElement(IProjectElement element, boolean wait) {
        if (element instanceof Map)
            openMap((Map) element, wait);
        else
            throw new IllegalArgumentException("Cannot open " + element); //$NON-NLS-1$
    }
}
