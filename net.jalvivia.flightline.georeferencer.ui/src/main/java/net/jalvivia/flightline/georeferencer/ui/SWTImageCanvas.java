/*
 * Displays an SWT image in a scrolling canvas, draws each reference's marker from the controller
 * over it, and lets a left click move the selected reference's point. The scroll bar selections
 * act as the image origin. The paint code draws the image shifted by that origin, and clicks add
 * it back to turn canvas coordinates into image pixels. Resizing and setting a new image recompute
 * the bar ranges, while bar movement and clicks trigger a redraw.
 */
package net.jalvivia.flightline.georeferencer.ui;

import net.jalvivia.flightline.georeferencer.ui.internal.Reference;
import net.jalvivia.flightline.georeferencer.ui.internal.ReferenceController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * Shows the source image, scrolling when it is larger than the canvas, and the marker of each
 * reference centred on its pixel point. A left click sets the point of the selected reference.
 */
public class SWTImageCanvas extends Canvas {

    private final ReferenceController referenceController;

    private Image sourceImage;

    public SWTImageCanvas( Composite parent, ReferenceController referenceController ) {
        // Double buffering matters because every paint redraws the whole image and then each
        // marker on top.
        super(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.DOUBLE_BUFFERED);
        this.referenceController = referenceController;
        addPaintListener(new PaintListener(){
            public void paintControl( PaintEvent e ) {
                paint(e);
            }
        });
        addListener(SWT.Resize, new Listener(){
            public void handleEvent( Event e ) {
                updateScrollBars();
            }
        });
        getHorizontalBar().addListener(SWT.Selection, new Listener(){
            public void handleEvent( Event e ) {
                redraw();
            }
        });
        getVerticalBar().addListener(SWT.Selection, new Listener(){
            public void handleEvent( Event e ) {
                redraw();
            }
        });
        addMouseListener(new MouseAdapter(){
            @Override
            public void mouseDown( MouseEvent e ) {
                // Only the left button sets points, and only once an image is shown.
                if (e.button != 1 || sourceImage == null)
                    return;
                Reference selected = SWTImageCanvas.this.referenceController.getSelected();
                if (selected != null) {
                    // Adding the origin maps the click to an image pixel; a click at (10,20) with
                    // the bars at (100,50) stores (110,70).
                    selected.setPoint(new java.awt.Point(e.x + originX(), e.y + originY()));
                    redraw();
                }
            }
        });
    }

    /** Sets the image to show; the canvas does not dispose it. */
    public void setSourceImage( Image image ) {
        this.sourceImage = image;
        // Bar ranges are recomputed before the redraw so that paint reads the origin for the new
        // image.
        updateScrollBars();
        redraw();
    }

    private int originX() {
        return getHorizontalBar().getSelection();
    }

    private int originY() {
        return getVerticalBar().getSelection();
    }

    private void updateScrollBars() {
        Rectangle area = getClientArea();
        // With no image, an empty size disables both bars and resets them to 0.
        Rectangle size = sourceImage == null ? new Rectangle(0, 0, 0, 0) : sourceImage.getBounds();
        updateScrollBar(getHorizontalBar(), size.width, area.width);
        updateScrollBar(getVerticalBar(), size.height, area.height);
    }

    private static void updateScrollBar( ScrollBar bar, int imageSize, int visible ) {
        // The maximum is kept at least 1 for a zero-sized image. With the thumb equal to the
        // visible extent, the selection runs from 0 to imageSize minus visible; an 800-pixel-wide
        // image in a 300-pixel canvas scrolls to 500.
        bar.setMaximum(Math.max(imageSize, 1));
        bar.setThumb(Math.max(1, Math.min(imageSize, visible)));
        bar.setPageIncrement(Math.max(1, visible));
        bar.setEnabled(imageSize > visible);
        // Once the image fits, the origin returns to 0 so the image is not left shifted.
        if (imageSize <= visible)
            bar.setSelection(0);
    }

    private void paint( PaintEvent e ) {
        GC gc = e.gc;
        if (sourceImage == null)
            return;
        int ox = originX(), oy = originY();
        gc.drawImage(sourceImage, -ox, -oy);
        for( int i = 0; i < referenceController.size(); i++ ) {
            Reference reference = referenceController.getReference(i);
            if (reference == null || reference.getPoint() == null || reference.getImageData() == null)
                continue;
            // A native marker image is built from the reference's image data on every paint and
            // disposed right after drawing.
            Image marker = new Image(getDisplay(), reference.getImageData());
            Rectangle m = marker.getBounds();
            // Subtracting half the marker size centres it on the point; a 16x16 marker at (110,70)
            // with origin (100,50) is drawn at (2,12).
            gc.drawImage(marker, reference.getPoint().x - ox - m.width / 2, reference.getPoint().y - oy - m.height / 2);
            marker.dispose();
        }
    }
}
