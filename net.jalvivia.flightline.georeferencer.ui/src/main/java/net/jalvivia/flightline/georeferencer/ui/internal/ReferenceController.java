package net.jalvivia.flightline.georeferencer.ui.internal;

import com.vividsolutions.jts.geom.Envelope;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.eclipse.swt.graphics.ImageData;
import org.geotools.geometry.GeneralDirectPosition;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.referencing.CRS;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;
import org.opengis.spatialschema.geometry.DirectPosition;
import org.opengis.spatialschema.geometry.MismatchedDimensionException;

/**
 * The model for a set of references.
 * <p>
 * TODO: Make this thread safe.  
 */
public class ReferenceController {

    /**
     * Length equals size; each slot starts as a Reference with only its marker image set.
     */
    private Reference[] references;

    private int selected;

    private int size;
    
    private CoordinateReferenceSystem outputCRS;
    private CoordinateReferenceSystem inputCRS;

    public ReferenceController( int size ) {
        this.size = size;
        references = new Reference[size];
        for( int i = 0; i < size; i++ ) {
            references[i] = new Reference();
            // Index i loads point(i + 1).png, so size must not exceed the number of such
            // resources.
            references[i]
                    .setImageData(new ImageData(
                            this.getClass()
                                    .getResourceAsStream(
                                            "/net/jalvivia/flightline/georeferencer/ui/internal/point" + (i + 1) + ".png"))); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * The currently selected reference in the controller
     */
    public Reference getSelected() {
        return getReference(selected);
    }

    /**
     * Sets the index of the currently selected reference
     * @param index the index of the reference
     */
    public void setSelected( int index ) {
        // Not range-checked; getSelected fails for an index outside 0 to size - 1.
        this.selected = index;
    }

    /**
     * The reference object at the given index
     * @param index the index
     * @return the reference to be returned
     */
    public Reference getReference( int index ) {
        return references[index];
    }

    /**
     * Replaces the reference at the index with the one given
     * 
     * @param index the index of the replacement
     * @param reference the reference to replace the current
     * 
     * @return the reference you gave
     */
    public Reference setReference( int index, Reference reference ) {
        // A null stored here is skipped by getEnvelope.
        references[index] = reference;
        return reference;
    }

    /**
     * The number of references in the set
     * @return the number of references
     */
    public int size() {
        return size;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("" + "References[ selected: " + selected + ", "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        for( int i = 0; i < size; i++ ) {
            Reference ref = getReference(i);
            buf.append("" + i + ": (" + ref + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            if (i != size - 1) {
                buf.append(", "); //$NON-NLS-1$
            }
        }
        buf.append("]"); //$NON-NLS-1$
        return buf.toString();
    }

    /**
     * The coordinate reference system used in calculating the Envelope
     * @return Returns the crs.
     */
    public CoordinateReferenceSystem getOutputCRS() {
        // Defaults lazily to EPSG:4326, the WGS 84 geographic CRS.
        if( outputCRS == null ) {
            outputCRS = getDefaultCRS();
        }
        return outputCRS;
    }
    
    public CoordinateReferenceSystem getInputCRS() {
        if( inputCRS == null ) {
            inputCRS = getDefaultCRS();
        }
        return inputCRS;
    }
    
    private CoordinateReferenceSystem getDefaultCRS(){
        try {
            return CRS.decode("EPSG:4326"); //$NON-NLS-1$
        } catch( NoSuchAuthorityCodeException e ) {
            // should not happen
            throw (RuntimeException) new RuntimeException().initCause(e);
        }        
    }

    /**
     * sets the coordinate reference system used in calculating the Envelope
     * @param crs The crs to set.
     */
    public void setOutputCRS( CoordinateReferenceSystem crs ) {
        if( crs == null ){
            throw new IllegalArgumentException("CRS parameter must not be null!"); //$NON-NLS-1$            
        }
        this.outputCRS = crs;
    }
    /**
     * sets the coordinate reference system used in calculating the Envelope
     * @param crs The crs to set.
     */
    public void setInputCRS( CoordinateReferenceSystem crs ) {
        if( crs == null ){
            throw new IllegalArgumentException("CRS parameter must not be null!"); //$NON-NLS-1$            
        }
        this.inputCRS = crs;
    }

    /**
     * Calculates based on the information currently in the Reference Controller.
     * <p>
     * This is pretty heavy.   BTW, if the reference point data is bad, then the envelope
     * will be bad.  If you want to protect yourself against this, validate the reference
     * points data first.   
     * <p>
     * TODO: Check validate reference data
     * 
     * @throws MismatchedDimensionException
     * @throws TransformException
     * @throws FactoryException
     */
    public ReferencedEnvelope getEnvelope( int imageWidth, int imageHeight )
            throws MismatchedDimensionException, TransformException, FactoryException {
        // Maps reference coordinates from the input CRS into the output CRS; the envelope is built
        // in the output CRS.
        MathTransform transform = CRS.findMathTransform(getInputCRS(), getOutputCRS());

        // gather up the reference points
        Point2D[] src = new Point2D[size()];
        Point2D[] dest = new Point2D[size()];
        for( int i = 0; i < size(); i++ ) {
            Reference ref = getReference(i);
            // skip incomplete ones
            if (ref == null || ref.getPoint() == null || ref.getCoordinate() == null) {
                continue;
            }
            src[i] = new java.awt.Point(ref.getPoint().x, ref.getPoint().y);
            GeneralDirectPosition in = new GeneralDirectPosition(new Point2D.Double(ref
                    .getCoordinate().x, ref.getCoordinate().y));
            // A null target lets the transform allocate the result.
            DirectPosition out = transform.transform(in, null);
            dest[i] = new Point2D.Double(out.getOrdinate(0), out.getOrdinate(1));
        }

        Envelope env;
        try {
            // Needs at least one complete reference, or the min/max points stay null. The complete
            // references must also differ in both x and y in pixels and in world space, or a scale
            // becomes zero or infinite.
            env = deriveEnvelope(src, dest, imageWidth, imageHeight);
        } catch( NoninvertibleTransformException e ) {
            throw (RuntimeException) new RuntimeException().initCause(e);
        }

        return new ReferencedEnvelope(env, getOutputCRS());
    }

    /**
     * A transform that will convert a world coordinate to a screen pixel
     */
    private static AffineTransform worldToScreenTransform( Envelope mapExtent, Rectangle screenSize ) {
        // Maps the extent onto the rectangle, flipping Y because pixel rows grow downward. Extent
        // x 100..200, y 50..150 onto x=10, y=20, w=200, h=100 gives scaleX 2, scaleY 1, tx -190,
        // ty 170; world (100,150) lands on pixel (10,20) and (200,50) on (210,120).
        double scaleX = screenSize.getWidth() / mapExtent.getWidth();
        double scaleY = screenSize.getHeight() / mapExtent.getHeight();
        double tx = -mapExtent.getMinX() * scaleX + screenSize.x;
        double ty = mapExtent.getMinY() * scaleY + screenSize.getHeight() + screenSize.y;
        return new AffineTransform(scaleX, 0, 0, -scaleY, tx, ty);
    }

    /**
     *  An estimate for the bounds of pixel space
     */
    static Rectangle displaySize( Point2D[] src ) {
        Point2D min = null;
        Point2D max = null;
        for( int i = 0; i < src.length; i++ ) {
            if (src[i] == null) {
                continue;
            }
            if (min == null) {
                // Cloned so the setLocation calls below never move the caller's points.
                min = (Point2D) src[i].clone();
                max = (Point2D) src[i].clone();
            } else {
                if (min.getX() > src[i].getX()) {
                    // super kludgy, minx
                    min.setLocation(src[i].getX(), min.getY());
                }
                if (min.getY() > src[i].getY()) {
                    // super kludgy, miny
                    min.setLocation(min.getX(), src[i].getY());
                }
                if (max.getX() < src[i].getX()) {
                    // super kludgy, maxx
                    max.setLocation(src[i].getX(), max.getY());
                }
                if (max.getY() < src[i].getY()) {
                    // super kludgy, maxy
                    max.setLocation(max.getX(), src[i].getY());
                }
            }
        }
        // Truncated to int, so fractional pixel positions are dropped.
        int height = (int) (max.getY() - min.getY());
        int width = (int) (max.getX() - min.getX());
        return new Rectangle((int) min.getX(), (int) min.getY(), width, height);

    }

    /**
     * An estimate for the bounds of projection space given pixel space.
     */
    static Envelope knownExtent( Point2D[] dest ) {
        Point2D min = null;
        Point2D max = null;
        for( int i = 0; i < dest.length; i++ ) {
            if (dest[i] == null) {
                continue;
            }
            if (min == null) {
                min = (Point2D) dest[i].clone();
                max = (Point2D) dest[i].clone();
            } else {
                if (min.getX() > dest[i].getX()) {
                    // super kludgy, minx
                    min.setLocation(dest[i].getX(), min.getY());
                }
                if (min.getY() > dest[i].getY()) {
                    // super kludgy, miny
                    min.setLocation(min.getX(), dest[i].getY());
                }
                if (max.getX() < dest[i].getX()) {
                    // super kludgy, maxx
                    max.setLocation(dest[i].getX(), max.getY());
                }
                if (max.getY() < dest[i].getY()) {
                    // super kludgy, maxy
                    max.setLocation(max.getX(), dest[i].getY());
                }
            }
        }
        // Envelope takes x1, x2, y1, y2, not minX, minY, maxX, maxY.
        return new Envelope(min.getX(), max.getX(), min.getY(), max.getY());
    }

    private static Envelope deriveEnvelope( Point2D[] src, Point2D[] dest, int width, int height )
            throws NoninvertibleTransformException {

        Rectangle displaySize = displaySize(src);
        Envelope knownExtent = knownExtent(dest);
        // Pairs the pixel bounding box of the references with their world bounding box corner to
        // corner, so the fit holds only scale and offset, no rotation or shear.
        AffineTransform at = worldToScreenTransform(knownExtent, displaySize);

        // Now we estimate the bounds of the image.
        Point2D minPixel = new java.awt.Point(0, height);
        Point2D maxPixel = new java.awt.Point(width, 0);

        Point2D minWorld = new Point2D.Double();
        Point2D maxWorld = new Point2D.Double();

        // Throws NoninvertibleTransformException when a scale is zero.
        at.inverseTransform(minPixel, minWorld);
        at.inverseTransform(maxPixel, maxWorld);

        return new Envelope(minWorld.getX(), maxWorld.getX(), minWorld.getY(), maxWorld.getY());
    }

    /**
     * Saves the reference information out to a world and projection file.
     * 
     * @param tifFilename the full path of the tiff file
     * @param imageWidth the width of the image in pixels
     * @param imageHeight the height of the image in pixels
     * 
     * @throws MismatchedDimensionException
     * @throws TransformException
     * @throws FactoryException
     */
    public void save( String tifFilename, int imageWidth, int imageHeight )
            throws MismatchedDimensionException, TransformException, FactoryException {

        String baseFilename = null;
        // "/d/a.tif" gives "/d/a"; a name with no dot is used whole.
        int extensionIndex = tifFilename.lastIndexOf('.');
        if (extensionIndex > -1) {
            baseFilename = tifFilename.substring(0, extensionIndex);
        } else {
            baseFilename = tifFilename;
        }
        
        // The envelope is computed before any file is written, so a transform failure leaves no
        // files behind.
        org.opengis.spatialschema.geometry.Envelope geoapiEnv = this.getEnvelope( imageWidth,  imageHeight );
        CoordinateReferenceSystem crs = this.getOutputCRS();

        try {
            // The .prj is written first and stays on disk if writing the world file then fails.
            createProjectionFile(baseFilename, crs);
        } catch( IOException e ) {
            throw (RuntimeException) new RuntimeException().initCause(e);
        }
        try {
            createWorldFile(geoapiEnv, imageWidth, imageHeight, baseFilename);
        } catch( IOException e ) {
            throw (RuntimeException) new RuntimeException().initCause(e);
        }
    }

    private void createWorldFile( org.opengis.spatialschema.geometry.Envelope env, int imageWidth, int imageHeight, String baseFile )
        throws IOException {
        
        File worldFile = new File( baseFile + ".tfw"); //$NON-NLS-1$
        double xMin = env.getMinimum(0);
        double yMin = env.getMinimum(1);
        double xMax = env.getMaximum(0);
        double yMax = env.getMaximum(1);
        // Ground units per pixel; x 100..300 over 200 pixels gives 1.0.
        double xPixelSize = (xMax - xMin)/imageWidth;
        double yPixelSize = (yMax - yMin)/imageHeight;
        double xLoc = xMin;
        double yLoc = yMax;
        worldFile.createNewFile();

        PrintWriter out = null;
        try {
            // World file lines: x pixel size, two rotation terms, y pixel size, then x and y of
            // the upper-left corner.
            out = new PrintWriter( new FileOutputStream (worldFile));
            out.println(xPixelSize);
            out.println(0.0);
            out.println(0.0);
            // Negative because image rows run from the top down.
            out.println("-" + yPixelSize); //$NON-NLS-1$
            out.println(xLoc);
            out.println(yLoc);
        } finally {
            if( out != null ) {
                out.close();
            }
        }

    }

    private void createProjectionFile( String baseFile, CoordinateReferenceSystem coordinateReferenceSystem ) throws IOException {
        File prjFile = new File( baseFile + ".prj"); //$NON-NLS-1$

        BufferedWriter out = null;
        try {
            out = new BufferedWriter( new FileWriter (prjFile));
            // Written as WKT of the output CRS, the same CRS the envelope uses.
            out.write(coordinateReferenceSystem.toWKT());
        } finally {
            if( out != null ) {
                out.close();
            }
        }

    }
}
