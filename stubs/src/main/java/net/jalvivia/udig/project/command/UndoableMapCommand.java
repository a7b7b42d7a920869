/* Stand-in for the GIS host's command API: a map command that can be undone. */
package net.jalvivia.udig.project.command;

import org.eclipse.core.runtime.IProgressMonitor;

public interface UndoableMapCommand extends MapCommand {
    /** Reverts what run did. */
    void rollback(IProgressMonitor monitor) throws Exception;
}
