/* Stand-in for the GIS host's UI API: opening maps and project elements. */
package net.jalvivia.udig.project.ui;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import net.jalvivia.udig.catalog.IGeoResource;
import net.jalvivia.udig.project.IMap;
import net.jalvivia.udig.project.IProjectElement;
import net.jalvivia.udig.project.internal.Project;

public class ApplicationGIS {
    public static void addLayersToMap(IMap map, List<? extends IGeoResource> resources, int index) {
        throw new UnsupportedOperationException();
    }

    public static IMap getActiveMap() {
        return null;
    }

    public static IProjectElement loadProjectElement(URL url, Project project) throws IOException {
        throw new UnsupportedOperationException();
    }

    public static void openMap(IMap map, boolean wait) {
        throw new UnsupportedOperationException();
    }

    public static void openProjectElement(IProjectElement element, boolean wait) {
        throw new UnsupportedOperationException();
    }
}
