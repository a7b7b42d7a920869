/* Stand-in for the GIS host's own map tools: zoom (box or click), pan, selection of the nearest
 * point of the edit layer, zoom in/out/extent, refresh and cancel. */
package net.jalvivia.udig.tools.internal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.geotools.data.FeatureSource;
import org.geotools.feature.Feature;
import org.geotools.feature.FeatureIterator;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import net.jalvivia.udig.project.internal.EditManager;
import net.jalvivia.udig.project.internal.Layer;
import net.jalvivia.udig.project.ui.internal.MapEditor;
import net.jalvivia.udig.project.ui.tool.ActionTool;
import net.jalvivia.udig.project.ui.tool.ModalTool;
import net.jalvivia.udig.ui.PlatformGIS;

public final class NavigationTools {
    private NavigationTools() {
    }

    /** Shows the area around a world position, the view's size divided by the factor. */
    static void zoomAround(MapEditor editor, Coordinate c, double factor) {
        Envelope v = editor.getView().bounds;
        double w = v.getWidth() / factor / 2, h = v.getHeight() / factor / 2;
        editor.zoomToBox(new Envelope(c.x - w, c.x + w, c.y - h, c.y + h));
    }

    /** Drag a box to show it; a click zooms in twice around it. */
    public static class Zoom extends ModalTool {
        private Point start, end;

        @Override
        public void mouseDown(MouseEvent e) {
            start = end = new Point(e.x, e.y);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (start != null) {
                end = new Point(e.x, e.y);
                editor.redraw();
            }
        }

        @Override
        public void mouseUp(MouseEvent e) {
            if (start == null)
                return;
            Point s = start;
            start = null;
            if (Math.abs(e.x - s.x) < 4 || Math.abs(e.y - s.y) < 4)
                zoomAround(editor, editor.pixelToWorld(e.x, e.y), 2);
            else
                editor.zoomToBox(new Envelope(editor.pixelToWorld(s.x, s.y), editor.pixelToWorld(e.x, e.y)));
            editor.redraw();
        }

        @Override
        public void paint(GC gc) {
            if (start == null || end == null)
                return;
            gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_DARK_GRAY));
            gc.setLineStyle(SWT.LINE_DASH);
            gc.setLineWidth(1);
            gc.drawRectangle(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.abs(end.x - start.x),
                    Math.abs(end.y - start.y));
            gc.setLineStyle(SWT.LINE_SOLID);
        }
    }

    /** Drag the map. */
    public static class Pan extends ModalTool {
        private Point last;

        @Override
        public void mouseDown(MouseEvent e) {
            last = new Point(e.x, e.y);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (last == null)
                return;
            double s = editor.getView().scale;
            editor.getMap().getViewportModelInternal().pan(-(e.x - last.x) * s, (e.y - last.y) * s);
            last = new Point(e.x, e.y);
        }

        @Override
        public void mouseUp(MouseEvent e) {
            mouseDragged(e);
            last = null;
        }
    }

    /** A click makes the nearest feature of the edit layer (within 10 pixels) the edit feature. */
    public static class Select extends ModalTool {
        @Override
        public void mouseUp(MouseEvent e) {
            EditManager em = editor.getMap().getEditManagerInternal();
            Layer layer = em.getEditLayer();
            if (e.button != 1 || layer == null)
                return;
            try {
                FeatureSource fs = layer.getResource(FeatureSource.class, null);
                if (fs == null)
                    return;
                Feature nearest = null;
                double best = 10;
                FeatureIterator it = fs.getFeatures().features();
                while (it.hasNext()) {
                    Feature f = it.next();
                    Geometry g = f.getDefaultGeometry();
                    if (g == null)
                        continue;
                    for (Coordinate c : g.getCoordinates()) {
                        Point p = editor.worldToPixel(MapEditor.transform(c, layer.getCRS(), editor.getCRS()));
                        double d = Math.hypot(p.x - e.x, p.y - e.y);
                        if (d <= best) {
                            best = d;
                            nearest = f;
                        }
                    }
                }
                if (nearest != null)
                    em.setEditFeature(nearest, layer);
            } catch (Exception ex) {
                PlatformGIS.log("Selection failed", ex); //$NON-NLS-1$
            }
        }
    }

    public static class ZoomIn implements ActionTool {
        public void run(MapEditor editor) {
            editor.getMap().getViewportModelInternal().zoom(2);
        }
    }

    public static class ZoomOut implements ActionTool {
        public void run(MapEditor editor) {
            editor.getMap().getViewportModelInternal().zoom(0.5);
        }
    }

    public static class ZoomExtent implements ActionTool {
        public void run(MapEditor editor) {
            editor.zoomExtent();
        }
    }

    /** Reads the layers again and redraws the map. */
    public static class Refresh implements ActionTool {
        public void run(MapEditor editor) {
            editor.reload();
        }
    }

    /** Clears the edit feature (the edit layer stays). */
    public static class Cancel implements ActionTool {
        public void run(MapEditor editor) {
            EditManager em = editor.getMap().getEditManagerInternal();
            em.setEditFeature(null, em.getEditLayer());
        }
    }
}
