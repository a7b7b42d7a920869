/* Stand-in for the GIS host's UI API: running code in the display thread (and logging for the
 * host's UI parts). */
package net.jalvivia.udig.ui;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class PlatformGIS {
    /** Runs the runnable in the display thread and waits for it; at once when already there. */
    public static void syncInDisplayThread(Runnable runnable) {
        if (Display.getCurrent() != null) {
            runnable.run();
            return;
        }
        getDisplay().syncExec(runnable);
    }

    /** Runs the runnable in the display thread later. */
    public static void asyncInDisplayThread(Runnable runnable) {
        Display d = getDisplay();
        if (!d.isDisposed())
            d.asyncExec(runnable);
    }

    public static Display getDisplay() {
        return PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : Display.getDefault();
    }

    /** Writes an error to the program's log. */
    public static void log(String message, Throwable t) {
        ILog.of(PlatformGIS.class).log(new Status(IStatus.ERROR, "net.jalvivia.udig", message, t)); //$NON-NLS-1$
    }
}
