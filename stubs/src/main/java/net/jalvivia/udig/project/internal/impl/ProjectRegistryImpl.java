/* Stand-in for the GIS host's project API: the project registry, one project per folder. */
package net.jalvivia.udig.project.internal.impl;

import java.io.File;
import java.util.LinkedHashMap;

import net.jalvivia.udig.project.internal.Project;
import net.jalvivia.udig.project.internal.ProjectRegistry;

public class ProjectRegistryImpl implements ProjectRegistry {
    private static final ProjectRegistryImpl INSTANCE = new ProjectRegistryImpl();
    private final java.util.Map<String, Project> projects = new LinkedHashMap<String, Project>();

    public static ProjectRegistry getProjectRegistry() {
        return INSTANCE;
    }

    public synchronized Project getProject(String path) {
        File folder = new File(path).getAbsoluteFile();
        Project p = projects.get(folder.getPath());
        if (p == null) {
            folder.mkdirs();
            p = new Project(folder);
            projects.put(folder.getPath(), p);
        }
        return p;
    }
}
