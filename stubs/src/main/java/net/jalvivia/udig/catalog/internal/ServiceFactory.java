/* Stand-in for the GIS host's catalog API: makes (and keeps) one service per URL: shapefiles,
 * TIFF images and the map-graphic service. */
package net.jalvivia.udig.catalog.internal;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.geotools.referencing.CRS;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

import net.jalvivia.udig.catalog.IService;
import net.jalvivia.udig.catalog.IServiceFactory;
import net.jalvivia.udig.catalog.URLUtils;
import net.jalvivia.udig.mapgraphic.internal.MapGraphicService;

public class ServiceFactory implements IServiceFactory {
    private final java.util.Map<String, IService> services = new HashMap<String, IService>();

    public synchronized List<IService> acquire(URL url) {
        URL u = URLUtils.stripRef(url);
        String key = URLUtils.key(u);
        IService s = services.get(key);
        if (s == null) {
            try {
                s = create(u);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (s != null)
                services.put(key, s);
        }
        List<IService> result = new ArrayList<IService>();
        if (s != null)
            result.add(s);
        return result;
    }

    /**
     * Only the map-graphic URL and existing .shp, .tif or .tiff files give a service in this stub.
     * Any other URL gives null, so acquire returns an empty list. The host's factory instead tries
     * each of its registered service extensions.
     */
    private IService create(URL u) throws IOException {
        if (URLUtils.key(MapGraphicService.SERVICE_URL).equals(URLUtils.key(u)))
            return new MapGraphicService();
        if (!"file".equals(u.getProtocol()))
            return null;
        File f = URLUtils.urlToFile(u);
        String name = f.getName().toLowerCase();
        if (!f.isFile())
            return null;
        if (name.endsWith(".shp"))
            return new ShapefileService(u);
        if (name.endsWith(".tif") || name.endsWith(".tiff"))
            return new ImageService(u, f);
        return null;
    }

    /** A file beside the given one with another extension ("tfw", "prj"), or null when absent. */
    static File sibling(File f, String ext) {
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        String base = dot < 0 ? n : n.substring(0, dot);
        for (String e : new String[] {ext, ext.toUpperCase()}) {
            File s = new File(f.getParentFile(), base + "." + e);
            if (s.isFile())
                return s;
        }
        return null;
    }

    /** The CRS in the .prj beside the file, EPSG:4326 without one. */
    static CoordinateReferenceSystem crsOf(File f) {
        File prj = sibling(f, "prj");
        try {
            if (prj != null)
                return CRS.parseWKT(new String(Files.readAllBytes(prj.toPath()), StandardCharsets.UTF_8).trim());
        } catch (Exception e) {
            System.err.println("Unreadable projection " + prj + ": " + e);
        }
        try {
            return CRS.decode("EPSG:4326");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
