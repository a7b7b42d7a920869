/* Stand-in for the GIS host's command API: composite commands. */
package net.jalvivia.udig.project.command.factory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import net.jalvivia.udig.project.command.UndoableMapCommand;

public class SelectionCommandFactory {
    private static final SelectionCommandFactory INSTANCE = new SelectionCommandFactory();

    public static SelectionCommandFactory getInstance() {
        return INSTANCE;
    }

    /** Runs the commands in list order and undoes them, in reverse order, as one step. */
    public UndoableMapCommand createUndoableCompositeCommand(List<UndoableMapCommand> commands) {
        final List<UndoableMapCommand> list = new ArrayList<UndoableMapCommand>(commands);
        return new EditCommandFactory.Undoable("Composite") {
            public void run(IProgressMonitor monitor) throws Exception {
                for (UndoableMapCommand c : list) {
                    c.setMap(getMap());
                    c.run(monitor);
                }
            }

            public void rollback(IProgressMonitor monitor) throws Exception {
                for (int i = list.size() - 1; i >= 0; i--)
                    list.get(i).rollback(monitor);
            }
        };
    }
}
