/* Stand-in for the GIS host's catalog API: a service (one data source) holding resources. */
package net.jalvivia.udig.catalog;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IService extends IResolve {
    /** The resources of this service; a null monitor is accepted. */
    List<IGeoResource> members(IProgressMonitor monitor) throws IOException;
}
