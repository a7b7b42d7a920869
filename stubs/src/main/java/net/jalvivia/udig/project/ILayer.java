/* Stand-in for the GIS host's project API: a map layer showing one catalog resource. */
package net.jalvivia.udig.project;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public interface ILayer {
    /** The identifier of the layer's resource. */
    URL getID();

    String getName();

    IMap getMap();

    /** The resource resolved to the class (e.g. FeatureSource), or null. */
    <T> T getResource(Class<T> resourceType, IProgressMonitor monitor) throws IOException;

    CoordinateReferenceSystem getCRS();

    IBlackboard getBlackboard();

    IStyleBlackboard getStyleBlackboard();

    boolean isVisible();

    void addListener(ILayerListener listener);

    void removeListener(ILayerListener listener);
}
