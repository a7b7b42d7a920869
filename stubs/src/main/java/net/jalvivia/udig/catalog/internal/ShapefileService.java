/* Stand-in for the GIS host's catalog API: the service of one shapefile, with one resource
 * resolving to the store, its FeatureSource/FeatureStore and its FeatureType. */
package net.jalvivia.udig.catalog.internal;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.geotools.data.FeatureSource;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.shapefile.indexed.IndexedShapefileDataStore;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

import com.vividsolutions.jts.geom.Envelope;

import net.jalvivia.udig.catalog.IGeoResource;
import net.jalvivia.udig.catalog.IGeoResourceInfo;
import net.jalvivia.udig.catalog.URLUtils;

public class ShapefileService extends AbstractService {
    private final ShapefileDataStore store;
    private final List<IGeoResource> members = new ArrayList<IGeoResource>();

    public ShapefileService(URL url) throws IOException {
        super(url);
        store = new IndexedShapefileDataStore(url);
        final String type = store.getTypeNames()[0];
        members.add(new AbstractResource(this, new URL(url, "#" + type)) {
            protected Object[] adaptees() throws IOException {
                FeatureSource fs = store.getFeatureSource();
                return new Object[] {fs, fs.getSchema(), store};
            }

            public IGeoResourceInfo getInfo(IProgressMonitor monitor) throws IOException {
                CoordinateReferenceSystem crs = ServiceFactory.crsOf(URLUtils.urlToFile(id));
                Envelope b = store.getFeatureSource().getBounds();
                return new IGeoResourceInfo(type, b == null || b.isNull() ? null : new ReferencedEnvelope(b, crs), crs);
            }
        });
    }

    protected Object[] adaptees() {
        return new Object[] {store};
    }

    public List<IGeoResource> members(IProgressMonitor monitor) {
        return members;
    }
}
