/* Stand-in for the GIS host's catalog API: a catalog of services. */
package net.jalvivia.udig.catalog;

import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ICatalog {
    /** Adds the service unless one with the same identifier is already held. */
    void add(IService service);

    /** The services whose identifier is the URL, and the resources whose identifier is the URL. */
    List<IResolve> find(URL url, IProgressMonitor monitor);
}
