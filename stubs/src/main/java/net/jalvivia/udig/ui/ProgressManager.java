/* Stand-in for the GIS host's UI API: hands out progress monitors. */
package net.jalvivia.udig.ui;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ProgressManager {
    private static final ProgressManager INSTANCE = new ProgressManager();

    public static ProgressManager instance() {
        return INSTANCE;
    }

    /** A monitor for work that shows no progress of its own. */
    public IProgressMonitor get() {
        return new NullProgressMonitor();
    }
}
