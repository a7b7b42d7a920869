/* Stand-in for the GIS host's catalog API: a resource of a service. */
package net.jalvivia.udig.catalog.internal;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;

import net.jalvivia.udig.catalog.IGeoResource;
import net.jalvivia.udig.catalog.IService;

public abstract class AbstractResource extends CatalogEntry implements IGeoResource {
    protected final IService service;

    protected AbstractResource(IService service, URL id) {
        super(id);
        this.service = service;
    }

    public IService service(IProgressMonitor monitor) throws IOException {
        return service;
    }
}
