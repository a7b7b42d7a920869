/* Stand-in for the GIS host's desktop application: starts the Eclipse workbench with a menu bar
 * (File > Exit and the additions group for action sets), a cool bar and a perspective bar. */
package net.jalvivia.udig.internal.ui;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class HostApplication implements IApplication {

    public static final String INITIAL_PERSPECTIVE = "net.jalvivia.flightline.georeferencer.ui.internal.georeferencingPerspective"; //$NON-NLS-1$

    public Object start( IApplicationContext context ) throws Exception {
        Display display = PlatformUI.createDisplay();
        try {
            int code = PlatformUI.createAndRunWorkbench(display, new Advisor());
            return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
        } finally {
            display.dispose();
        }
    }

    public void stop() {
        if (!PlatformUI.isWorkbenchRunning())
            return;
        final IWorkbench workbench = PlatformUI.getWorkbench();
        final Display display = workbench.getDisplay();
        display.syncExec(() -> {
            if (!display.isDisposed())
                workbench.close();
        });
    }

    static class Advisor extends WorkbenchAdvisor {
        @Override
        public void initialize( IWorkbenchConfigurer configurer ) {
            configurer.setSaveAndRestore(false);
        }

        @Override
        public String getInitialWindowPerspectiveId() {
            return INITIAL_PERSPECTIVE;
        }

        @Override
        public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor( IWorkbenchWindowConfigurer configurer ) {
            return new WindowAdvisor(configurer);
        }
    }

    static class WindowAdvisor extends WorkbenchWindowAdvisor {
        WindowAdvisor( IWorkbenchWindowConfigurer configurer ) {
            super(configurer);
        }

        @Override
        public ActionBarAdvisor createActionBarAdvisor( IActionBarConfigurer configurer ) {
            return new ActionsAdvisor(configurer);
        }

        @Override
        public void preWindowOpen() {
            IWorkbenchWindowConfigurer c = getWindowConfigurer();
            c.setInitialSize(new Point(1024, 768));
            c.setShowMenuBar(true);
            c.setShowCoolBar(true);
            c.setShowPerspectiveBar(true);
            c.setShowStatusLine(true);
            c.setTitle("FlightLine"); //$NON-NLS-1$
        }
    }

    static class ActionsAdvisor extends ActionBarAdvisor {
        private ActionFactory.IWorkbenchAction exit;

        ActionsAdvisor( IActionBarConfigurer configurer ) {
            super(configurer);
        }

        @Override
        protected void makeActions( IWorkbenchWindow window ) {
            exit = ActionFactory.QUIT.create(window);
            register(exit);
        }

        @Override
        protected void fillMenuBar( IMenuManager menuBar ) {
            MenuManager file = new MenuManager("&File", IWorkbenchActionConstants.M_FILE); //$NON-NLS-1$
            file.add(new GroupMarker(IWorkbenchActionConstants.FILE_START));
            file.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
            file.add(exit);
            file.add(new GroupMarker(IWorkbenchActionConstants.FILE_END));
            menuBar.add(file);
            menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        }
    }
}
