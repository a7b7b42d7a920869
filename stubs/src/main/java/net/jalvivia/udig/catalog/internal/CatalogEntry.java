/* Stand-in for the GIS host's catalog API: common base of services and resources, resolving to
 * the first of its adaptee objects that is an instance of the asked class. */
package net.jalvivia.udig.catalog.internal;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;

import net.jalvivia.udig.catalog.IResolve;

public abstract class CatalogEntry implements IResolve {
    protected final URL id;

    protected CatalogEntry(URL id) {
        this.id = id;
    }

    public URL getIdentifier() {
        return id;
    }

    /** The objects this entry can be seen as, most specific first. */
    protected abstract Object[] adaptees() throws IOException;

    public <T> T resolve(Class<T> adaptee, IProgressMonitor monitor) throws IOException {
        if (adaptee.isInstance(this))
            return adaptee.cast(this);
        for (Object o : adaptees())
            if (adaptee.isInstance(o))
                return adaptee.cast(o);
        return null;
    }

    public boolean canResolve(Class<?> adaptee) {
        try {
            return resolve(adaptee, null) != null;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
