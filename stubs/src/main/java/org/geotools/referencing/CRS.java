/* Stand-in for the feature library's referencing API: decoding coordinate reference systems and finding transforms (handed on to proj4j). */
package org.geotools.referencing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.Identifier;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;
import org.opengis.spatialschema.geometry.DirectPosition;
import org.opengis.spatialschema.geometry.MismatchedDimensionException;

public final class CRS {
    private static final Pattern CODE = Pattern.compile("\\s*EPSG\\s*:\\s*(\\d+)\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern AUTHORITY = Pattern.compile(
            "AUTHORITY\\s*\\[\\s*\"EPSG\"\\s*,\\s*\"?\\s*(\\d+)\\s*\"?\\s*\\]", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAME = Pattern.compile("^\\s*\\w+\\s*\\[\\s*\"([^\"]*)\"");
    private static final Map<Integer, Epsg> DECODED = new ConcurrentHashMap<Integer, Epsg>();
    private static final CRSFactory FACTORY = new CRSFactory();

    private CRS() {
    }

    /** The system for "EPSG:n", defined by proj4j's EPSG database. */
    public static CoordinateReferenceSystem decode(String code) throws NoSuchAuthorityCodeException {
        // This stub accepts only "EPSG:n" codes and resolves them through proj4j; the library's
        // decode also takes codes of other authorities.
        Matcher m = code == null ? null : CODE.matcher(code);
        if (m == null || !m.matches()) throw new NoSuchAuthorityCodeException("not an EPSG code: " + code);
        int n;
        try {
            n = Integer.parseInt(m.group(1));
        } catch (NumberFormatException e) {
            throw new NoSuchAuthorityCodeException("not an EPSG code: " + code);
        }
        Epsg crs = DECODED.get(n);
        if (crs == null) {
            org.locationtech.proj4j.CoordinateReferenceSystem proj;
            try {
                proj = FACTORY.createFromName("EPSG:" + n);
            } catch (RuntimeException e) {
                throw new NoSuchAuthorityCodeException("unknown code EPSG:" + n + ": " + e.getMessage());
            }
            if (proj == null) throw new NoSuchAuthorityCodeException("unknown code EPSG:" + n);
            String wkt = lookupWKT(n);
            String name = null;
            if (wkt != null) {
                Matcher nm = NAME.matcher(wkt);
                if (nm.find()) name = nm.group(1);
            }
            crs = new Epsg(n, proj, wkt, name != null ? name : "EPSG:" + n);
            DECODED.putIfAbsent(n, crs);
            crs = DECODED.get(n);
        }
        return crs;
    }

    /** The system a well-known text names by its last (top-level) AUTHORITY["EPSG","n"]. */
    public static CoordinateReferenceSystem parseWKT(String wkt) throws FactoryException {
        // The library builds the system from the whole text, but this stub reads only the last
        // EPSG authority code and decodes it, so text without such a code fails.
        String code = null;
        Matcher m = AUTHORITY.matcher(wkt == null ? "" : wkt);
        while (m.find()) code = m.group(1);
        if (code == null) throw new FactoryException("no EPSG authority in the well-known text");
        return decode("EPSG:" + code);
    }

    /** Whether both are the same system, comparing their definitions and not their names. */
    public static boolean equalsIgnoreMetadata(Object a, Object b) {
        if (a == b) return true;
        if (!(a instanceof Epsg) || !(b instanceof Epsg)) return a != null && a.equals(b);
        return definition((Epsg) a).equals(definition((Epsg) b));
    }

    public static MathTransform findMathTransform(CoordinateReferenceSystem source, CoordinateReferenceSystem target)
            throws FactoryException {
        return findMathTransform(source, target, false);
    }

    /** A transform from source to target coordinates (the identity when both are the same system). */
    public static MathTransform findMathTransform(CoordinateReferenceSystem source, CoordinateReferenceSystem target,
            boolean lenient) throws FactoryException {
        // This stub ignores the lenient flag; in the library, the flag lets a transform be built
        // even when datum shift information is missing.
        if (source == null || target == null) throw new FactoryException("no coordinate reference system");
        if (equalsIgnoreMetadata(source, target)) return new Transform(null);
        if (!(source instanceof Epsg) || !(target instanceof Epsg)) {
            throw new FactoryException("cannot transform from " + source + " to " + target);
        }
        try {
            return new Transform(new CoordinateTransformFactory().createTransform(((Epsg) source).proj,
                    ((Epsg) target).proj));
        } catch (RuntimeException e) {
            throw new FactoryException("cannot transform from " + source + " to " + target + ": " + e.getMessage(), e);
        }
    }

    private static String definition(Epsg crs) {
        String[] params = crs.proj.getParameters();
        return params == null ? crs.proj.getParameterString() : String.join(" ", params).toLowerCase(Locale.ROOT);
    }

    /** The WKT of an EPSG code from proj4j-epsg's table, or null. */
    private static String lookupWKT(int code) {
        InputStream in = CRS.class.getResourceAsStream("/proj4/wkt/epsg.properties");
        if (in == null) return null;
        String key = code + "=";
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1))) {
            for (String line; (line = r.readLine()) != null;) {
                if (line.startsWith(key)) return line.substring(key.length()).replace("\\=", "=").replace("\\:", ":").trim();
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /** A system known by its EPSG code. */
    private static final class Epsg implements CoordinateReferenceSystem, Identifier {
        final int code;
        final org.locationtech.proj4j.CoordinateReferenceSystem proj;
        final String wkt, name;

        Epsg(int code, org.locationtech.proj4j.CoordinateReferenceSystem proj, String wkt, String name) {
            this.code = code; this.proj = proj; this.wkt = wkt; this.name = name;
        }

        public Identifier getName() { return this; }
        public String getCode() { return name; }

        public String toWKT() {
            // This stub takes the text only from the proj4j-epsg table and throws for codes the
            // table lacks; the library formats the well-known text from the system itself.
            if (wkt == null) throw new UnsupportedOperationException("no well-known text for EPSG:" + code);
            return wkt;
        }

        @Override public boolean equals(Object o) { return o instanceof Epsg && ((Epsg) o).code == code; }
        @Override public int hashCode() { return code; }
        @Override public String toString() { return "EPSG:" + code + " (" + name + ")"; }
    }

    /** Transforms through proj4j; the identity when there is no proj4j transform. */
    private static final class Transform implements MathTransform {
        private final CoordinateTransform proj;

        Transform(CoordinateTransform proj) { this.proj = proj; }

        public DirectPosition transform(DirectPosition src, DirectPosition dst)
                throws MismatchedDimensionException, TransformException {
            if (src.getDimension() != 2 || (dst != null && dst.getDimension() != 2)) {
                throw new MismatchedDimensionException("only two-dimensional positions can be transformed");
            }
            ProjCoordinate out = new ProjCoordinate(src.getOrdinate(0), src.getOrdinate(1));
            if (proj != null) {
                try {
                    out = proj.transform(new ProjCoordinate(out.x, out.y), new ProjCoordinate());
                } catch (RuntimeException e) {
                    throw new TransformException("cannot transform " + out.x + "," + out.y + ": " + e.getMessage(), e);
                }
                if (Double.isNaN(out.x) || Double.isNaN(out.y) || Double.isInfinite(out.x) || Double.isInfinite(out.y)) {
                    throw new TransformException("position " + src.getOrdinate(0) + "," + src.getOrdinate(1)
                            + " lies outside the target system");
                }
            }
            if (dst == null) dst = new org.geotools.geometry.DirectPosition2D();
            dst.setOrdinate(0, out.x);
            dst.setOrdinate(1, out.y);
            return dst;
        }
    }
}
