/*
 * Builds an Eclipse extension registry without OSGi, fills it with plugin.xml contributions and
 * checks which tool actions FlightlineToolManager puts on a toolbar. TOKEN is the master token
 * that both creates and stops the registry. The static registry field is what the default registry
 * provider returns, so the test sets it before any contribution and stopRegistry clears it
 * afterwards. The expected list mixes tool ids with the ids of the manager's own history actions.
 * It is compared as a set and by count, so no tool may be missing, extra or added twice.
 */
package net.jalvivia.flightline.ui.internal;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.junit.After;
import org.junit.Test;

/**
 * The map editor's toolbar holds only the tools the FlightLine tool manager names. The tools are
 * read from the extension registry, fed here without OSGi with the host's and the editor
 * plug-in's plugin.xml and two tools the manager does not name.
 */
public class FlightlineToolManagerTest {

    /**
     * The master token; since the registry has no user token, contributions and stop must both
     * pass this same object.
     */
    private static final Object TOKEN = new Object();

    /**
     * Read by the default registry provider set in the test, so each test's new registry is the
     * one handed out.
     */
    private static volatile IExtensionRegistry registry;

    /**
     * One modal tool and one action tool in the navigation and render categories, marked for the
     * toolbar but with ids the manager does not name, so both must be left out.
     */
    private static final String OTHERS = "<plugin><extension point=\"net.jalvivia.udig.tool\">"
            + "<modalTool id=\"other.Measure\" name=\"Measure\" class=\"x\" onToolbar=\"true\""
            + " categoryId=\"net.jalvivia.udig.tool.category.navigation\"/>"
            + "<actionTool id=\"other.Print\" name=\"Print\" class=\"x\" onToolbar=\"true\""
            + " categoryId=\"net.jalvivia.udig.tool.category.render\"/></extension></plugin>";

    private static void contribute( String name, InputStream in ) throws Exception {
        try {
            // false makes the contribution non-persistent; the stream is closed in finally even
            // when the contribution fails.
            registry.addContribution(in, ContributorFactorySimple.createContributor(name), false, name, null, TOKEN);
        } finally {
            in.close();
        }
    }

    @After
    public void stopRegistry() {
        // Stopping needs the same master token that created the registry.
        registry.stop(TOKEN);
        registry = null;
    }

    @Test
    public void contributesOnlyTheNamedTools() throws Exception {
        registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), TOKEN, null);
        // The provider is installed only when no default registry exists yet; it returns the
        // static field, so it always hands out the current test's registry.
        if( RegistryFactory.getRegistry() == null ) {
            RegistryFactory.setDefaultRegistryProvider(() -> registry);
        }
        // The plug-ins' parent folder, from the basedir property or else from "plugins" under the
        // working directory.
        File root = new File(System.getProperty("basedir", "plugins")).getAbsoluteFile().getParentFile();
        contribute("net.jalvivia.udig", new FileInputStream(new File(root, "stubs/plugin.xml")));
        contribute("net.jalvivia.flightline.editor.ui", new FileInputStream(new File(root, "net.jalvivia.flightline.editor.ui/plugin.xml")));
        contribute("other", new ByteArrayInputStream(OTHERS.getBytes("UTF-8")));

        FlightlineToolManager manager = new FlightlineToolManager();
        ToolBarManager bar = new ToolBarManager();
        // Action tools and then modal tools go onto the same bar, so the ids below cover both
        // kinds.
        manager.contributeActionTools(bar, null);
        manager.contributeModalTools(bar, null);
        List<String> ids = new ArrayList<String>();
        for( IContributionItem item : bar.getItems() ) {
            // Each item is expected to be an ActionContributionItem; any other kind fails the
            // cast.
            ids.add(((ActionContributionItem) item).getAction().getId());
        }
        List<String> named = Arrays.asList("net.jalvivia.udig.tools.Zoom", "net.jalvivia.udig.tools.Pan",
                "net.jalvivia.udig.tools.selectionTool", "net.jalvivia.flightline.ui.editor.createPointTool",
                "net.jalvivia.udig.tool.default.ZoomIn", "net.jalvivia.udig.tool.default.ZoomOut",
                "net.jalvivia.udig.tools.ZoomExtent", "net.jalvivia.udig.tools.refresh",
                "net.jalvivia.udig.tools.cancel", manager.getBACKWARD_HISTORYAction().getId(),
                manager.getFORWARD_HISTORYAction().getId());
        // The set comparison ignores order, and the size check catches duplicates that the sets
        // would hide.
        assertEquals(new TreeSet<String>(named), new TreeSet<String>(ids));
        assertEquals(named.size(), ids.size());
    }
}
