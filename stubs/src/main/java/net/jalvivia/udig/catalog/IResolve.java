/* Stand-in for the GIS host's catalog API: a catalog entry that adapts to other objects. */
package net.jalvivia.udig.catalog;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IResolve {
    URL getIdentifier();

    /** The entry seen as the given class, or null when it cannot be. */
    <T> T resolve(Class<T> adaptee, IProgressMonitor monitor) throws IOException;

    boolean canResolve(Class<?> adaptee);
}
