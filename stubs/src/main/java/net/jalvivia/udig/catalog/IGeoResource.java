/* Stand-in for the GIS host's catalog API: one layer-able resource of a service. */
package net.jalvivia.udig.catalog;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IGeoResource extends IResolve {
    IGeoResourceInfo getInfo(IProgressMonitor monitor) throws IOException;

    IService service(IProgressMonitor monitor) throws IOException;
}
