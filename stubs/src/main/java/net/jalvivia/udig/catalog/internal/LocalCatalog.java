/* Stand-in for the GIS host's catalog API: the local catalog, a list of services. */
package net.jalvivia.udig.catalog.internal;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;

import net.jalvivia.udig.catalog.ICatalog;
import net.jalvivia.udig.catalog.IGeoResource;
import net.jalvivia.udig.catalog.IResolve;
import net.jalvivia.udig.catalog.IService;
import net.jalvivia.udig.catalog.URLUtils;

public class LocalCatalog implements ICatalog {
    private final List<IService> services = new CopyOnWriteArrayList<IService>();

    public synchronized void add(IService service) {
        if (service == null)
            return;
        String key = URLUtils.key(service.getIdentifier());
        for (IService s : services)
            if (s == service || URLUtils.key(s.getIdentifier()).equals(key))
                return;
        services.add(service);
    }

    public List<IResolve> find(URL url, IProgressMonitor monitor) {
        List<IResolve> found = new ArrayList<IResolve>();
        String key = URLUtils.key(url);
        String serviceKey = URLUtils.key(URLUtils.stripRef(url));
        for (IService s : services) {
            if (!URLUtils.key(s.getIdentifier()).equals(serviceKey))
                continue;
            if (url.getRef() == null)
                found.add(s);
            try {
                for (IGeoResource r : s.members(monitor))
                    if (URLUtils.key(r.getIdentifier()).equals(key))
                        found.add(r);
            } catch (IOException e) {
                // a service that cannot list its members contributes nothing
            }
        }
        return found;
    }
}
