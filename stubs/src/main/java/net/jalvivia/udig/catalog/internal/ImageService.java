/* Stand-in for the GIS host's catalog API: the service of one georeferenced image (TIFF), with one
 * resource. Its bounds come from the world file (.tfw: lines A, D, B, E, C, F; C/F taken as the
 * upper-left corner of the image, as the program writes them) and the image size, its CRS from the .prj (EPSG:4326 without one). The
 * resource resolves to the image File and its URL. */
package net.jalvivia.udig.catalog.internal;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

import com.vividsolutions.jts.geom.Envelope;

import net.jalvivia.udig.catalog.IGeoResource;
import net.jalvivia.udig.catalog.IGeoResourceInfo;

public class ImageService extends AbstractService {
    private final File file;
    private final List<IGeoResource> members = new ArrayList<IGeoResource>();
    private int width = -1, height;

    public ImageService(URL url, final File file) throws IOException {
        super(url);
        this.file = file;
        String n = file.getName();
        final String name = n.substring(0, n.lastIndexOf('.'));
        members.add(new AbstractResource(this, new URL(url, "#" + name)) {
            protected Object[] adaptees() {
                return new Object[] {file, id};
            }

            public IGeoResourceInfo getInfo(IProgressMonitor monitor) throws IOException {
                CoordinateReferenceSystem crs = ServiceFactory.crsOf(file);
                return new IGeoResourceInfo(name, new ReferencedEnvelope(bounds(), crs), crs);
            }
        });
    }

    protected Object[] adaptees() {
        return new Object[] {file};
    }

    public List<IGeoResource> members(IProgressMonitor monitor) {
        return members;
    }

    /** World bounds of the image; pixel space (y up) without a world file. */
    Envelope bounds() throws IOException {
        size();
        double a = 1, e = -1, c = 0, f = 0;
        File tfw = ServiceFactory.sibling(file, "tfw");
        if (tfw != null) {
            List<String> lines = new ArrayList<String>();
            for (String l : Files.readAllLines(tfw.toPath()))
                if (!l.trim().isEmpty())
                    lines.add(l.trim());
            try {
                a = Double.parseDouble(lines.get(0));
                e = Double.parseDouble(lines.get(3));
                c = Double.parseDouble(lines.get(4));
                f = Double.parseDouble(lines.get(5));
            } catch (RuntimeException ex) {
                throw new IOException("Bad world file " + tfw, ex);
            }
        }
        return new Envelope(c, c + a * width, f, f + e * height);
    }

    private synchronized void size() throws IOException {
        if (width >= 0)
            return;
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers != null && readers.hasNext()) {
                ImageReader r = readers.next();
                try {
                    r.setInput(in);
                    width = r.getWidth(0);
                    height = r.getHeight(0);
                    return;
                } finally {
                    r.dispose();
                }
            }
        }
        try {
            ImageData d = new ImageLoader().load(file.getPath())[0];
            width = d.width;
            height = d.height;
        } catch (RuntimeException ex) {
            throw new IOException("Cannot read image " + file, ex);
        }
    }
}
