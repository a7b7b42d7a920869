package net.jalvivia.flightline.georeferencer.ui.internal;

import com.vividsolutions.jts.geom.Coordinate;

import java.awt.Point;

import org.eclipse.swt.graphics.ImageData;

/**
 * A Reference point is a pair of a screen Point (x,y) and a world Coordinate (x,y)
 * <p>
 * This class is not thread safe.
 */
public class Reference {
    private Point point;

    private Coordinate coordinate;

    private ImageData imageData;

    /**
     * Stores the given objects as they are; the Point is mutable, so later changes to it by the
     * caller show here.
     */
    public Reference( Point point, Coordinate coordinate, ImageData imageData ) {
        this.point = point;
        this.coordinate = coordinate;
        this.imageData = imageData;
    }

    /**
     * All fields stay null until set; ReferenceController.getEnvelope skips a reference whose
     * point or coordinate is null.
     */
    public Reference() {
    }

    /**
     * @return Returns the coordinate.
     */
    public Coordinate getCoordinate() {
        return coordinate;
    }

    /**
     * @param coordinate The coordinate to set.
     */
    public void setCoordinate( Coordinate coordinate ) {
        this.coordinate = coordinate;
    }

    /**
     * @return Returns the imageData.
     */
    public ImageData getImageData() {
        return imageData;
    }

    /**
     * @param imageData The imageData to set.
     */
    public void setImageData( ImageData imageData ) {
        this.imageData = imageData;
    }

    /**
     * @return Returns the point.
     */
    public Point getPoint() {
        return point;
    }

    /**
     * @param point The point to set.
     */
    public void setPoint( Point point ) {
        this.point = point;
    }
    
    
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        // Null fields print as "null".
        buf.append("" + "Coordinate: " + coordinate); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(", "); //$NON-NLS-1$
        buf.append("" + "Point: " + point); //$NON-NLS-1$ //$NON-NLS-2$
        return buf.toString();
    }
}
