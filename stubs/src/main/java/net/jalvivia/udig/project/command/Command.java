/* Stand-in for the GIS host's command API: a unit of work run by a project or a map. */
package net.jalvivia.udig.project.command;

import org.eclipse.core.runtime.IProgressMonitor;

public interface Command {
    void run(IProgressMonitor monitor) throws Exception;

    String getName();
}
