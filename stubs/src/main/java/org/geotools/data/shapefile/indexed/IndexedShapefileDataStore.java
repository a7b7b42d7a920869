/* Stand-in for the feature library's shapefile API: the indexed shapefile store (behaves as the plain one). */
package org.geotools.data.shapefile.indexed;

import java.net.MalformedURLException;
import java.net.URL;

import org.geotools.data.shapefile.ShapefileDataStore;

public class IndexedShapefileDataStore extends ShapefileDataStore {
    public IndexedShapefileDataStore(URL url) throws MalformedURLException {
        super(url);
    }
}
