/*
 * Starts the OSGi framework and the workbench once per JVM, then runs a JUnit 4 test class loaded
 * through the test bundle that the framework installs. The constructor calls start(), which writes
 * a manifest into the test class folder and installs that folder with the program's bundles.
 * start() then launches the application on a daemon thread and polls until the bundle is installed
 * and a workbench window exists. Tests then use sync for display-thread work, page for the
 * window's page, field for a part's private field and tiff for georeferenced input.
 */
package net.jalvivia.flightline.editor.ui;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.osgi.framework.Bundle;

/**
 * Runs a test class inside the program: the OSGi framework and the workbench start once, from the
 * bundles in runtime/target/plugins and plugins/target/bundles, as run.sh starts them, with the
 * test classes as one more bundle. The test methods run off the display thread.
 */
public class WorkbenchRunner extends Runner {

    /**
     * Set by start() once the framework lists the test folder bundle; while it is non-null, later
     * runners skip the whole start-up.
     */
    private static Bundle tests;

    private final Runner runner;

    public WorkbenchRunner( Class< ? > testClass ) throws Exception {
        // Loading the class by name through the test bundle gives the copy that the framework's
        // classes see, so the test shares static state with the running program and not with a
        // second copy from the JVM class path.
        runner = new BlockJUnit4ClassRunner(start().loadClass(testClass.getName()));
    }

    public Description getDescription() {
        return runner.getDescription();
    }

    public void run( RunNotifier notifier ) {
        runner.run(notifier);
    }

    /** Runs the code on the display thread and hands back its result, or throws what it threw. */
    @SuppressWarnings("unchecked")
    public static <T> T sync( final Callable<T> code ) throws Exception {
        // Slot 0 takes the return value and slot 1 anything thrown; the array lets the anonymous
        // runnable write both.
        final Object[] result = new Object[2];
        Display.getDefault().syncExec(new Runnable() {
            public void run() {
                try {
                    result[0] = code.call();
                } catch (Throwable e) {
                    result[1] = e;
                }
            }
        });
        // Errors, such as a failed JUnit assertion, are rethrown unchanged, so the test reports
        // the assertion itself and not a wrapper.
        if (result[1] instanceof Error) {
            throw (Error) result[1];
        }
        if (result[1] != null) {
            throw (Exception) result[1];
        }
        return (T) result[0];
    }

    /** The page of the program's window, once it shows its perspective. */
    public static IWorkbenchPage page() throws InterruptedException {
        // Polls every 100 ms, with no limit on the wait, until the first window has an active page
        // with a perspective; while the window is still opening, the page can be null.
        IWorkbenchPage page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
        while( page == null || page.getPerspective() == null ) {
            Thread.sleep(100);
            page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
        }
        return page;
    }

    /** A private field of a part, as a user sees it on the screen. */
    @SuppressWarnings("unchecked")
    public static <T> T field( Object owner, String name ) throws Exception {
        // getDeclaredField searches only the runtime class itself, so the field must be declared
        // there and not in a superclass, or NoSuchFieldException is thrown.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /**
     * Writes the 40x30 TIFF <name>.tif into the folder, with a world file of 0.01 degree pixels
     * from (-123, 50) if asked.
     */
    public static File tiff( File folder, String name, boolean worldFile ) throws Exception {
        File tif = new File(folder, name + ".tif");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "tiff", tif);
        if (worldFile) {
            // World file lines are the x pixel size, two rotation terms, a negative y pixel size
            // because rows run down, and the upper-left pixel's x and y, so the 40 by 30 pixels
            // cover about -123 to -122.6 and 50 down to 49.7.
            Files.write(new File(folder, name + ".tfw").toPath(), Arrays.asList("0.01", "0", "0", "-0.01", "-123", "50"));
        }
        return tif;
    }

    private static synchronized Bundle start() throws Exception {
        if (tests != null) {
            return tests;
        }
        // The folder holding the compiled test classes, found from where this class was loaded;
        // its parent is taken as the module's target folder.
        File classes = new File(WorkbenchRunner.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File target = classes.getParentFile();
        new File(classes, "META-INF").mkdirs();
        Files.write(new File(classes, "META-INF/MANIFEST.MF").toPath(), Arrays.asList("Manifest-Version: 1.0",
                "Bundle-ManifestVersion: 2", "Bundle-SymbolicName: net.jalvivia.flightline.tests",
                "Bundle-Version: 1.0.0", "Require-Bundle: org.eclipse.ui, org.eclipse.core.runtime, net.jalvivia.udig,"
                        + " net.jalvivia.flightline.editor.ui, net.jalvivia.flightline.georeferencer.ui,"
                        + " net.jalvivia.flightline.ui"));
        // listFiles gives null for a missing folder and Arrays.asList then throws, so both folders
        // must exist before the tests run.
        List<File> jars = new ArrayList<File>(Arrays.asList(new File(target, "../../runtime/target/plugins").listFiles()));
        jars.addAll(Arrays.asList(new File(target, "bundles").listFiles()));
        // reference: installs the folder and jars in place; the test folder comes first and each
        // jar is appended after a comma.
        StringBuilder bundles = new StringBuilder("reference:file:" + classes + "/");
        for( File jar : jars ) {
            String name = jar.getName();
            bundles.append(",reference:file:").append(jar.getCanonicalPath());
            // In osgi.bundles syntax these three start at level 2, ahead of the default level 4;
            // core.runtime starts at level 4, and all other bundles are only installed.
            if (name.startsWith("org.eclipse.equinox.common-") || name.startsWith("org.apache.felix.scr-")
                    || name.startsWith("org.eclipse.equinox.event-")) {
                bundles.append("@2:start");
            } else if (name.startsWith("org.eclipse.core.runtime-")) {
                bundles.append("@start");
            }
        }
        // A new temporary install area each run, so configuration and workspace state never carry
        // over from an earlier run.
        File run = Files.createTempDirectory("flightline").toFile();
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("osgi.bundles", bundles.toString());
        properties.put("osgi.bundles.defaultStartLevel", "4");
        properties.put("osgi.install.area", run.toURI().toString());
        properties.put("osgi.configuration.area", new File(run, "configuration").toURI().toString());
        properties.put("osgi.instance.area", new File(run, "workspace").toURI().toString());
        properties.put("eclipse.application", "net.jalvivia.udig.application");
        properties.put("eclipse.consoleLog", "true");
        // The test bundle takes JUnit from the class path the tests were started with.
        properties.put("osgi.parentClassloader", "app");
        // Boot delegation hands the JUnit and Hamcrest packages to the parent loader, so the @Test
        // annotation on the bundle-loaded class is the same class that BlockJUnit4ClassRunner
        // looks for.
        properties.put("org.osgi.framework.bootdelegation", "org.junit.*,org.hamcrest.*");
        EclipseStarter.setInitialProperties(properties);
        // EclipseStarter.run returns only when the application ends, so it gets its own thread; as
        // a daemon it lets the JVM exit after the tests.
        Thread workbench = new Thread("workbench") {
            public void run() {
                try {
                    EclipseStarter.run(new String[0], null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        workbench.setDaemon(true);
        workbench.start();
        while( tests == null ) {
            Thread.sleep(100);
            if (EclipseStarter.getSystemBundleContext() != null) {
                for( Bundle bundle : EclipseStarter.getSystemBundleContext().getBundles() ) {
                    if ("net.jalvivia.flightline.tests".equals(bundle.getSymbolicName())) {
                        tests = bundle;
                    }
                }
            }
        }
        // This class itself comes from the JVM class path, so it reaches the framework's
        // PlatformUI only through the test bundle and reflection.
        Class< ? > platformUI = tests.loadClass("org.eclipse.ui.PlatformUI");
        while( !(Boolean) platformUI.getMethod("isWorkbenchRunning").invoke(null) ) {
            Thread.sleep(100);
        }
        Object started = platformUI.getMethod("getWorkbench").invoke(null);
        // Waiting for a window lets page() index window 0.
        while( (Integer) tests.loadClass("org.eclipse.ui.IWorkbench").getMethod("getWorkbenchWindowCount")
                .invoke(started) == 0 ) {
            Thread.sleep(100);
        }
        return tests;
    }
}
