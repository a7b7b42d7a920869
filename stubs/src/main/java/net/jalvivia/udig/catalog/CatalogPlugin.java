/* Stand-in for the GIS host's catalog API: access to the local catalog and the service factory. */
package net.jalvivia.udig.catalog;

import java.io.IOException;
import java.net.URL;

import net.jalvivia.udig.catalog.internal.LocalCatalog;
import net.jalvivia.udig.catalog.internal.ServiceFactory;

public class CatalogPlugin {
    private static final CatalogPlugin INSTANCE = new CatalogPlugin();
    private final ICatalog local = new LocalCatalog();
    private final IServiceFactory factory = new ServiceFactory();

    public static CatalogPlugin getDefault() {
        return INSTANCE;
    }

    public ICatalog getLocalCatalog() {
        return local;
    }

    public IServiceFactory getServiceFactory() {
        return factory;
    }

    /**
     * The resource with this identifier, looked up in the local catalog, else acquired from the
     * service factory (the member with that identifier, or the first member for a URL without a
     * fragment); null when there is none.
     */
    public IGeoResource findResource(URL id) throws IOException {
        for (IResolve r : local.find(id, null))
            if (r instanceof IGeoResource)
                return (IGeoResource) r;
        for (IService s : factory.acquire(id)) {
            for (IGeoResource r : s.members(null))
                if (id.getRef() == null || URLUtils.key(id).equals(URLUtils.key(r.getIdentifier())))
                    return r;
        }
        return null;
    }
}
