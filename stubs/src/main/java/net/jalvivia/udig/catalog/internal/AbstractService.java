/* Stand-in for the GIS host's catalog API: a service with a fixed list of resources. */
package net.jalvivia.udig.catalog.internal;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import net.jalvivia.udig.catalog.IGeoResource;
import net.jalvivia.udig.catalog.IService;

public abstract class AbstractService extends CatalogEntry implements IService {
    protected AbstractService(URL id) {
        super(id);
    }

    public abstract List<IGeoResource> members(IProgressMonitor monitor) throws IOException;
}
