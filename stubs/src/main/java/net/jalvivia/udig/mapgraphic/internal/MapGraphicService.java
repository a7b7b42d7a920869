/* Stand-in for the GIS host's map-graphic API: the service holding one resource per map graphic
 * registered under the extension point net.jalvivia.udig.mapgraphic (element mapGraphic with id,
 * name, class). A resource's identifier is SERVICE_URL#<id>; it resolves to one instance of the
 * map graphic's class. */
package net.jalvivia.udig.mapgraphic.internal;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;

import net.jalvivia.udig.catalog.IGeoResource;
import net.jalvivia.udig.catalog.IGeoResourceInfo;
import net.jalvivia.udig.catalog.internal.AbstractResource;
import net.jalvivia.udig.catalog.internal.AbstractService;
import net.jalvivia.udig.mapgraphic.MapGraphic;

public class MapGraphicService extends AbstractService {
    public static final URL SERVICE_URL;
    public static final String EXTENSION_POINT = "net.jalvivia.udig.mapgraphic";
    static {
        try {
            SERVICE_URL = new URL("http://localhost/mapgraphic");
        } catch (MalformedURLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private List<IGeoResource> members;

    public MapGraphicService() {
        super(SERVICE_URL);
    }

    protected Object[] adaptees() {
        return new Object[0];
    }

    public synchronized List<IGeoResource> members(IProgressMonitor monitor) throws IOException {
        if (members == null) {
            members = new ArrayList<IGeoResource>();
            IExtensionRegistry reg = Platform.getExtensionRegistry();
            if (reg != null)
                for (IConfigurationElement e : reg.getConfigurationElementsFor(EXTENSION_POINT))
                    if ("mapGraphic".equals(e.getName()))
                        members.add(new Graphic(e));
        }
        return members;
    }

    private class Graphic extends AbstractResource {
        private final IConfigurationElement element;
        private MapGraphic graphic;

        Graphic(IConfigurationElement element) throws MalformedURLException {
            super(MapGraphicService.this, new URL(SERVICE_URL, "#" + element.getAttribute("id")));
            this.element = element;
        }

        protected synchronized Object[] adaptees() throws IOException {
            if (graphic == null) {
                try {
                    graphic = (MapGraphic) element.createExecutableExtension("class");
                } catch (CoreException | ClassCastException e) {
                    throw new IOException("Cannot create map graphic " + id, e);
                }
            }
            return new Object[] {graphic};
        }

        public IGeoResourceInfo getInfo(IProgressMonitor monitor) {
            String name = element.getAttribute("name");
            return new IGeoResourceInfo(name != null ? name : id.getRef(), null, null);
        }
    }
}
