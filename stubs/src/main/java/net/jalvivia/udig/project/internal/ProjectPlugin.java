/* Stand-in for the GIS host's project API: access to the project registry. */
package net.jalvivia.udig.project.internal;

import net.jalvivia.udig.project.internal.impl.ProjectRegistryImpl;

public class ProjectPlugin {
    private static final ProjectPlugin INSTANCE = new ProjectPlugin();

    public static ProjectPlugin getPlugin() {
        return INSTANCE;
    }

    public ProjectRegistry getProjectRegistry() {
        return ProjectRegistryImpl.getProjectRegistry();
    }
}
