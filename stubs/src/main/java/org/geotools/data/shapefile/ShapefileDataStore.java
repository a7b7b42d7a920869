/* Stand-in for the feature library's shapefile API: a point shapefile (.shp/.shx/.dbf/.prj) held in memory and written back on every change. */
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import org.geotools.data.DataStore;
import org.geotools.data.FeatureSource;
import org.geotools.data.ListFeatureStore;
import org.geotools.feature.AttributeType;
import org.geotools.feature.AttributeTypeFactory;
import org.geotools.feature.DefaultAttributeType;
import org.geotools.feature.DefaultFeatureType;
import org.geotools.feature.Feature;
import org.geotools.feature.FeatureType;
import org.geotools.feature.IllegalAttributeException;
import org.geotools.feature.type.GeometricAttributeType;
import org.geotools.referencing.CRS;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * The store's one type is named after the file (e.g. "roads" for roads.shp). Read back, its schema
 * holds the geometry attribute "the_geom" (a 2-D Point) first, then the DBF fields in file order:
 * N fields as Integer, the others as String (blank reads as ""). A blank numeric field reads as
 * null. Feature ids are "typeName.n" (n = record number, then counting on for added features
 * unless they bring an id).
 */
public class ShapefileDataStore implements DataStore {
    private static final Charset DBF_CHARSET = StandardCharsets.ISO_8859_1;
    private static final int POINT = 1, NULL_SHAPE = 0;
    private static final GeometryFactory GEOMETRIES = new GeometryFactory();

    private final File shp, shx, dbf, prj;
    private final String typeName;
    private Content content;

    public ShapefileDataStore(URL url) {
        File f;
        try {
            f = new File(url.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            f = new File(url.getPath());
        }
        String path = f.getPath();
        String base = path.toLowerCase().endsWith(".shp") ? path.substring(0, path.length() - 4) : path;
        shp = new File(base + ".shp");
        shx = new File(base + ".shx");
        dbf = new File(base + ".dbf");
        prj = new File(base + ".prj");
        typeName = new File(base).getName();
    }

    public String[] getTypeNames() throws IOException {
        return new String[] {typeName};
    }

    public FeatureType getSchema() throws IOException {
        return content().getSchema();
    }

    public FeatureType getSchema(String name) throws IOException {
        check(name);
        return getSchema();
    }

    /** Writes empty .shp/.shx/.dbf files for the (point) schema, and a .prj from its geometry's CRS. */
    public synchronized void createSchema(FeatureType featureType) throws IOException {
        GeometricAttributeType geom = featureType.getDefaultGeometry();
        // Only a Point default geometry is accepted in this stub, unlike the library's
        // ShapefileDataStore, which also creates line, polygon and multipoint shapefiles.
        if (geom == null || !Point.class.isAssignableFrom(geom.getType())) {
            throw new IOException("only point shapefiles can be created");
        }
        List<AttributeType> types = new ArrayList<AttributeType>();
        types.add(new GeometricAttributeType("the_geom", Point.class, 0, geom.getCoordinateSystem()));
        for (AttributeType t : featureType.getAttributeTypes()) {
            if (!(t instanceof GeometricAttributeType)) types.add(t);
        }
        File dir = shp.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        Content c = new Content(new DefaultFeatureType(typeName, types.toArray(new AttributeType[0])));
        c.save();
        CoordinateReferenceSystem crs = geom.getCoordinateSystem();
        if (crs != null) {
            try {
                Files.write(prj.toPath(), crs.toWKT().getBytes(StandardCharsets.UTF_8));
            } catch (UnsupportedOperationException e) {
                Files.deleteIfExists(prj.toPath());
            }
        }
        content = null; // read back from the files on first use
    }

    public void updateSchema(String name, FeatureType featureType) throws IOException {
        throw new IOException("the schema of shapefile " + shp + " cannot be changed");
    }

    /** A FeatureStore over the store's type. */
    public FeatureSource getFeatureSource() throws IOException {
        return new ListFeatureStore(this, content());
    }

    public FeatureSource getFeatureSource(String name) throws IOException {
        check(name);
        return getFeatureSource();
    }

    private void check(String name) throws IOException {
        if (!typeName.equals(name)) throw new IOException("no type " + name + " in " + shp);
    }

    private synchronized Content content() throws IOException {
        if (content == null) content = read();
        return content;
    }

    // ---- reading ----

    private Content read() throws IOException {
        if (!shp.isFile()) throw new IOException("no shapefile " + shp);
        CoordinateReferenceSystem crs = null;
        if (prj.isFile()) {
            try {
                crs = CRS.parseWKT(new String(Files.readAllBytes(prj.toPath()), StandardCharsets.UTF_8));
            } catch (FactoryException e) {
                crs = null;
            }
        }
        if (crs == null) {
            try {
                // Without a readable .prj this stub falls back to EPSG:4326, while the library
                // leaves the schema's coordinate system null.
                crs = CRS.decode("EPSG:4326");
            } catch (FactoryException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        List<Point> points = readShapes();
        List<AttributeType> types = new ArrayList<AttributeType>();
        types.add(AttributeTypeFactory.newAttributeType("the_geom", Point.class, true, 0, null, crs));
        List<Object[]> rows = new ArrayList<Object[]>();
        if (dbf.isFile()) readDbf(types, rows);
        Content c = new Content(new DefaultFeatureType(typeName, types.toArray(new AttributeType[0])));
        int n = 0;
        try {
            for (int i = 0; i < points.size(); i++) {
                Object[] row = i < rows.size() ? rows.get(i) : new Object[types.size()];
                if (row == null) continue; // deleted record
                row[0] = points.get(i);
                c.load(c.getSchema().create(row, typeName + "." + (i + 1)));
                n = i + 1;
            }
        } catch (IllegalAttributeException e) {
            throw new IOException(shp + ": " + e.getMessage(), e);
        }
        c.setLastId(n);
        return c;
    }

    private List<Point> readShapes() throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(shp.toPath()));
        if (b.limit() < 100 || b.getInt(0) != 9994) throw new IOException(shp + " is not a shapefile");
        List<Point> points = new ArrayList<Point>();
        int pos = 100;
        while (pos + 8 <= b.limit()) {
            b.order(ByteOrder.BIG_ENDIAN);
            int length = b.getInt(pos + 4) * 2;
            b.order(ByteOrder.LITTLE_ENDIAN);
            int type = b.getInt(pos + 8);
            if (type == NULL_SHAPE) {
                points.add(null);
            } else if (type == POINT) {
                points.add(GEOMETRIES.createPoint(new Coordinate(b.getDouble(pos + 12), b.getDouble(pos + 20))));
            } else {
                // Any shape type other than null and point throws here, unlike the library, which
                // also reads lines, polygons and multipoints.
                throw new IOException(shp + ": shape type " + type + " is not supported (points only)");
            }
            pos += 8 + length;
        }
        return points;
    }

    /** Adds the DBF fields to types and one row per record (null for a deleted one; slot 0 left for the geometry). */
    private void readDbf(List<AttributeType> types, List<Object[]> rows) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(dbf.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int count = b.getInt(4), headerLength = b.getShort(8) & 0xFFFF, recordLength = b.getShort(10) & 0xFFFF;
        List<char[]> fields = new ArrayList<char[]>(); // {type, length}
        for (int p = 32; p + 32 <= headerLength && b.get(p) != 0x0D; p += 32) {
            byte[] name = new byte[11];
            b.position(p);
            b.get(name);
            int end = 0;
            while (end < 11 && name[end] != 0) end++;
            String fieldName = new String(name, 0, end, DBF_CHARSET).trim();
            char type = (char) b.get(p + 11);
            int length = b.get(p + 16) & 0xFF;
            fields.add(new char[] {type, (char) length});
            // Every N or F field becomes Integer here, and a value with a fraction then fails in
            // parse. The library binds F fields, and N fields with decimals, to Double. Date (D)
            // and logical (L) fields stay String here, where the library gives dates and booleans.
            Class<?> binding = type == 'N' || type == 'F' ? Integer.class : String.class;
            types.add(new DefaultAttributeType(fieldName, binding, length));
        }
        for (int r = 0; r < count; r++) {
            int p = headerLength + r * recordLength;
            if (p + recordLength > b.limit()) break;
            if (b.get(p) == '*') {
                rows.add(null);
                continue;
            }
            Object[] row = new Object[types.size()];
            p++;
            for (int f = 0; f < fields.size(); f++) {
                char[] d = fields.get(f);
                byte[] raw = new byte[d[1]];
                b.position(p);
                b.get(raw);
                p += d[1];
                row[f + 1] = parse(d[0], new String(raw, DBF_CHARSET).replace('\0', ' '));
            }
            rows.add(row);
        }
    }

    private static Object parse(char type, String text) throws IOException {
        String t = text.trim();
        if (type == 'N' || type == 'F') {
            if (t.isEmpty() || t.startsWith("*")) return null;
            try {
                return Integer.valueOf(new BigDecimal(t).intValueExact());
            } catch (NumberFormatException | ArithmeticException e) {
                throw new IOException("bad number \"" + t + "\" in a DBF field", e);
            }
        }
        return text.replaceAll("\\s+$", "");
    }

    // ---- writing ----

    /** The store's features; every change rewrites .shp, .shx and .dbf. */
    private final class Content extends ListFeatureStore.Content {
        Content(FeatureType schema) {
            super(schema);
        }

        @Override
        protected void save() throws IOException {
            FeatureType schema = getSchema();
            List<Feature> features = list();
            writeShapes(features);
            writeDbf(schema, features);
        }
    }

    private void writeShapes(List<Feature> features) throws IOException {
        int n = features.size();
        ByteBuffer main = ByteBuffer.allocate(100 + n * 28), index = ByteBuffer.allocate(100 + n * 8);
        Envelope env = new Envelope();
        int pos = 100;
        for (int i = 0; i < n; i++) {
            Geometry g = features.get(i).getDefaultGeometry();
            if (g != null && !(g instanceof Point)) throw new IOException("a point shapefile cannot hold " + g.getGeometryType());
            Point p = (Point) g;
            int contentLength = p == null || p.isEmpty() ? 4 : 20;
            index.order(ByteOrder.BIG_ENDIAN).putInt(100 + i * 8, pos / 2).putInt(104 + i * 8, contentLength / 2);
            main.order(ByteOrder.BIG_ENDIAN).putInt(pos, i + 1).putInt(pos + 4, contentLength / 2);
            main.order(ByteOrder.LITTLE_ENDIAN).putInt(pos + 8, contentLength == 4 ? NULL_SHAPE : POINT);
            if (contentLength == 20) {
                main.putDouble(pos + 12, p.getX()).putDouble(pos + 20, p.getY());
                env.expandToInclude(p.getCoordinate());
            }
            pos += 8 + contentLength;
        }
        header(main, pos, env);
        header(index, 100 + n * 8, env);
        Files.write(shp.toPath(), java.util.Arrays.copyOf(main.array(), pos));
        Files.write(shx.toPath(), index.array());
    }

    private static void header(ByteBuffer b, int fileLength, Envelope env) {
        b.order(ByteOrder.BIG_ENDIAN).putInt(0, 9994).putInt(24, fileLength / 2);
        b.order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, POINT);
        if (!env.isNull()) {
            b.putDouble(36, env.getMinX()).putDouble(44, env.getMinY()).putDouble(52, env.getMaxX()).putDouble(60, env.getMaxY());
        }
    }

    private void writeDbf(FeatureType schema, List<Feature> features) throws IOException {
        List<AttributeType> types = new ArrayList<AttributeType>();
        for (AttributeType t : schema.getAttributeTypes()) {
            if (!(t instanceof GeometricAttributeType)) types.add(t);
        }
        int[] length = new int[types.size()];
        char[] kind = new char[types.size()];
        int recordLength = 1;
        for (int f = 0; f < types.size(); f++) {
            Class<?> c = types.get(f).getType();
            int given = types.get(f).getFieldLength();
            if (c == Integer.class || c == Short.class || c == Byte.class) { kind[f] = 'N'; length[f] = 11; }
            else { kind[f] = 'C'; length[f] = given > 0 && given <= 254 ? given : 254; }
            recordLength += length[f];
        }
        int headerLength = 32 + 32 * types.size() + 1;
        ByteBuffer b = ByteBuffer.allocate(headerLength + features.size() * recordLength + 1).order(ByteOrder.LITTLE_ENDIAN);
        LocalDate today = LocalDate.now();
        b.put(0, (byte) 3).put(1, (byte) (today.getYear() - 1900)).put(2, (byte) today.getMonthValue())
                .put(3, (byte) today.getDayOfMonth());
        b.putInt(4, features.size()).putShort(8, (short) headerLength).putShort(10, (short) recordLength);
        for (int f = 0; f < types.size(); f++) {
            byte[] name = types.get(f).getName().getBytes(DBF_CHARSET);
            b.position(32 + 32 * f);
            b.put(name, 0, Math.min(10, name.length));
            b.put(32 + 32 * f + 11, (byte) kind[f]).put(32 + 32 * f + 16, (byte) length[f]);
        }
        b.put(headerLength - 1, (byte) 0x0D);
        b.position(headerLength);
        for (Feature feature : features) {
            b.put((byte) ' ');
            for (int f = 0; f < types.size(); f++) {
                b.put(format(kind[f], length[f], feature.getAttribute(types.get(f).getName())));
            }
        }
        b.put((byte) 0x1A);
        Files.write(dbf.toPath(), b.array());
    }

    private static byte[] format(char kind, int length, Object value) throws IOException {
        String s;
        if (value == null) {
            s = "";
        } else if (kind == 'N') {
            s = value.toString();
            if (s.length() > length) throw new IOException("number " + value + " does not fit a DBF field of width " + length);
            s = " ".repeat(length - s.length()) + s;
        } else {
            s = value.toString();
        }
        byte[] out = new byte[length];
        java.util.Arrays.fill(out, (byte) ' ');
        byte[] raw = s.getBytes(DBF_CHARSET);
        System.arraycopy(raw, 0, out, 0, Math.min(length, raw.length));
        return out;
    }
}
