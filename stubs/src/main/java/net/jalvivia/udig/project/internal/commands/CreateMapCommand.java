/* Stand-in for the GIS host's command API: makes a map of a project with one layer per resource
 * (in the given order) and saves it as <name>.umap in the project's folder. */
package net.jalvivia.udig.project.internal.commands;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import net.jalvivia.udig.catalog.IGeoResource;
import net.jalvivia.udig.project.command.Command;
import net.jalvivia.udig.project.internal.Map;
import net.jalvivia.udig.project.internal.Project;

public class CreateMapCommand implements Command {
    private final String name;
    private final List<IGeoResource> resources;
    private final Project project;
    private Map created;

    public CreateMapCommand(String name, List<IGeoResource> resources, Project project) {
        this.name = name;
        this.resources = new ArrayList<IGeoResource>(resources);
        this.project = project;
    }

    public void run(IProgressMonitor monitor) throws Exception {
        Map map = new Map(name, project);
        map.addLayers(resources, 0);
        map.save();
        project.addElement(map);
        created = map;
    }

    public String getName() {
        return "Create map " + name;
    }

    /** The map made by run, null before. */
    public Map getCreatedMap() {
        return created;
    }
}
