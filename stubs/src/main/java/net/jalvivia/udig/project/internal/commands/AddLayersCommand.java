/* Stand-in for the GIS host's command API: adds layers for resources to a map at an index. */
package net.jalvivia.udig.project.internal.commands;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

import net.jalvivia.udig.catalog.IGeoResource;
import net.jalvivia.udig.project.command.AbstractCommand;

public class AddLayersCommand extends AbstractCommand {
    private final Collection<IGeoResource> resources;
    private final int index;

    public AddLayersCommand(Collection<IGeoResource> resources, int index) {
        this.resources = new ArrayList<IGeoResource>(resources);
        this.index = index;
    }

    public void run(IProgressMonitor monitor) {
        getMap().addLayers(resources, index);
    }
}
