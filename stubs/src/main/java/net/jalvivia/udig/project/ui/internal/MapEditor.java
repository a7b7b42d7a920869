/* Stand-in for the GIS host's map editor: an editor part showing a map's layers in order (images
 * placed by their world bounds, features drawn with their layer's style, map graphics), with a
 * toolbar built by the registered tool manager. It offers its map as the workbench selection,
 * redraws when the map's render manager is asked to, and runs the registered map interceptors
 * (extension point net.jalvivia.udig.mapInterceptor) when the map opens. */
package net.jalvivia.udig.project.ui.internal;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.geotools.data.FeatureSource;
import org.geotools.feature.Feature;
import org.geotools.feature.FeatureIterator;
import org.geotools.filter.Expression;
import org.geotools.filter.Filter;
import org.geotools.geometry.DirectPosition2D;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.referencing.CRS;
import org.geotools.styling.FeatureTypeStyle;
import org.geotools.styling.LineSymbolizer;
import org.geotools.styling.Mark;
import org.geotools.styling.PointSymbolizer;
import org.geotools.styling.Rule;
import org.geotools.styling.Style;
import org.geotools.styling.Symbolizer;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.spatialschema.geometry.DirectPosition;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;

import net.jalvivia.udig.mapgraphic.MapGraphic;
import net.jalvivia.udig.mapgraphic.MapGraphicContext;
import net.jalvivia.udig.project.ILayer;
import net.jalvivia.udig.project.IStyleBlackboard;
import net.jalvivia.udig.project.IViewportModel;
import net.jalvivia.udig.project.interceptor.MapInterceptor;
import net.jalvivia.udig.project.internal.Layer;
import net.jalvivia.udig.project.internal.Map;
import net.jalvivia.udig.project.ui.internal.tool.display.ToolManager;
import net.jalvivia.udig.project.ui.tool.ModalTool;
import net.jalvivia.udig.ui.PlatformGIS;
import net.jalvivia.udig.ui.graphics.ViewportGraphics;

public class MapEditor extends EditorPart {
    public static final String ID = "net.jalvivia.udig.project.ui.mapEditor"; //$NON-NLS-1$
    public static final String INTERCEPTORS = "net.jalvivia.udig.mapInterceptor"; //$NON-NLS-1$
    private static volatile MapEditor lastActive;

    private Map map;
    private Canvas canvas;
    private ModalTool activeTool;
    private boolean dragging;
    private final java.util.Map<File, Image> images = new HashMap<File, Image>();
    private final List<ISelectionChangedListener> selectionListeners = new ArrayList<ISelectionChangedListener>();
    private final Runnable redraw = () -> PlatformGIS.asyncInDisplayThread(this::redraw);
    private final net.jalvivia.udig.project.IEditManagerListener editListener = e -> redraw.run();

    /** The editor input of a map; equal inputs (same map) reuse one editor. */
    public static class Input implements IEditorInput {
        private final Map map;

        public Input(Map map) {
            this.map = map;
        }

        public boolean exists() {
            return false;
        }

        public ImageDescriptor getImageDescriptor() {
            return ImageDescriptor.getMissingImageDescriptor();
        }

        public String getName() {
            return map.getName();
        }

        public IPersistableElement getPersistable() {
            return null;
        }

        public String getToolTipText() {
            return map.getName();
        }

        public <T> T getAdapter(Class<T> adapter) {
            return adapter.isInstance(map) ? adapter.cast(map) : null;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Input && ((Input) o).map == map;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(map);
        }
    }

    /** The map of the map editor that last had the focus (and is still open), or null. */
    public static Map getLastActiveMap() {
        MapEditor e = lastActive;
        return e == null ? null : e.getMap();
    }

    public Map getMap() {
        return map;
    }

    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        map = input.getAdapter(Map.class);
        if (map == null)
            throw new PartInitException("Not a map: " + input.getName()); //$NON-NLS-1$
        setSite(site);
        setInput(input);
        setPartName(map.getName());
        site.setSelectionProvider(new ISelectionProvider() {
            public void addSelectionChangedListener(ISelectionChangedListener l) {
                selectionListeners.add(l);
            }

            public void removeSelectionChangedListener(ISelectionChangedListener l) {
                selectionListeners.remove(l);
            }

            public ISelection getSelection() {
                return new StructuredSelection(map);
            }

            public void setSelection(ISelection selection) {
                // the selection is always the map
            }
        });
        for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(INTERCEPTORS)) {
            try {
                ((MapInterceptor) e.createExecutableExtension("class")).run(map); //$NON-NLS-1$
            } catch (Exception ex) {
                PlatformGIS.log("Map interceptor " + e.getAttribute("id") + " failed", ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        }
        lastActive = this;
    }

    public void createPartControl(Composite parent) {
        Composite top = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginWidth = layout.marginHeight = layout.verticalSpacing = 0;
        top.setLayout(layout);
        ToolBarManager bar = new ToolBarManager(SWT.FLAT | SWT.WRAP);
        bar.createControl(top).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        ToolManager toolManager = ToolManager.create();
        toolManager.setEditor(this);
        toolManager.contributeActionTools(bar, getEditorSite().getActionBars());
        toolManager.contributeModalTools(bar, getEditorSite().getActionBars());
        bar.update(true);

        canvas = new Canvas(top, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
        canvas.setLayoutData(new GridData(GridData.FILL_BOTH));
        canvas.addPaintListener(e -> paint(e.gc));
        canvas.addListener(SWT.Resize, e -> canvas.redraw());
        canvas.addMouseListener(new MouseListener() {
            public void mouseDown(MouseEvent e) {
                dragging = true;
                if (activeTool != null)
                    activeTool.mouseDown(e);
            }

            public void mouseUp(MouseEvent e) {
                dragging = false;
                if (activeTool != null)
                    activeTool.mouseUp(e);
            }

            public void mouseDoubleClick(MouseEvent e) {
            }
        });
        canvas.addMouseMoveListener(e -> {
            if (dragging && activeTool != null)
                activeTool.mouseDragged(e);
        });
        map.getRenderManager().addListener(redraw);
        map.getEditManagerInternal().addListener(editListener);
    }

    @Override
    public void dispose() {
        if (map != null) {
            map.getRenderManager().removeListener(redraw);
            map.getEditManagerInternal().removeListener(editListener);
        }
        setActiveTool(null);
        for (Image i : images.values())
            i.dispose();
        images.clear();
        if (lastActive == this)
            lastActive = null;
        super.dispose();
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (map != null && adapter.isInstance(map))
            return adapter.cast(map);
        return super.getAdapter(adapter);
    }

    public void setFocus() {
        lastActive = this;
        if (canvas != null)
            canvas.setFocus();
    }

    /** Nothing to save here: a map is written to its .umap file by its project when its layers change. */
    public void doSave(IProgressMonitor monitor) {
    }

    public void doSaveAs() {
    }

    public boolean isDirty() {
        return false;
    }

    public boolean isSaveAsAllowed() {
        return false;
    }

    /** Makes the tool the one that gets the mouse events (null: none). */
    public void setActiveTool(ModalTool tool) {
        if (activeTool != null && activeTool != tool)
            activeTool.setEditor(null);
        activeTool = tool;
        if (tool != null)
            tool.setEditor(this);
        redraw();
    }

    /** Redraws the map now (in the display thread). */
    public void redraw() {
        if (canvas != null && !canvas.isDisposed())
            canvas.redraw();
    }

    /** Reads the images again and redraws. */
    public void reload() {
        for (Image i : images.values())
            i.dispose();
        images.clear();
        redraw();
    }

    // ---- viewport ----

    /** The map's CRS: the viewport's, else that of the first layer with data. */
    public CoordinateReferenceSystem getCRS() {
        CoordinateReferenceSystem crs = map.getViewportModelInternal().getCRS();
        if (crs != null)
            return crs;
        for (Layer l : map.getLayersInternal())
            if (l.getBounds() != null || l.findGeoResource(FeatureSource.class) != null)
                return l.getCRS();
        return map.getLayersInternal().isEmpty() ? null : map.getLayersInternal().get(0).getCRS();
    }

    /** The world area shown and its scale: the viewport bounds widened to the canvas' aspect. */
    public static final class View {
        public final Envelope bounds;
        /** World units per pixel. */
        public final double scale;

        View(Envelope bounds, double scale) {
            this.bounds = bounds;
            this.scale = scale;
        }

        public Point toPixel(double x, double y) {
            return new Point((int) Math.round((x - bounds.getMinX()) / scale), (int) Math.round((bounds.getMaxY() - y) / scale));
        }

        public Coordinate toWorld(int x, int y) {
            return new Coordinate(bounds.getMinX() + x * scale, bounds.getMaxY() - y * scale);
        }
    }

    /** The current view (zooms to the extent of the layers first when the viewport is unset). */
    public View getView() {
        Envelope b = map.getViewportModelInternal().getBounds();
        if (b == null) {
            b = extent();
            map.getViewportModelInternal().setBounds(b);
        }
        Rectangle r = canvas.getClientArea();
        double w = Math.max(r.width, 1), h = Math.max(r.height, 1);
        double scale = Math.max(b.getWidth() / w, b.getHeight() / h);
        if (!(scale > 0))
            scale = 1e-6;
        double cx = (b.getMinX() + b.getMaxX()) / 2, cy = (b.getMinY() + b.getMaxY()) / 2;
        return new View(new Envelope(cx - w * scale / 2, cx + w * scale / 2, cy - h * scale / 2, cy + h * scale / 2), scale);
    }

    public Point worldToPixel(Coordinate c) {
        return getView().toPixel(c.x, c.y);
    }

    public Coordinate pixelToWorld(int x, int y) {
        return canvas == null || canvas.isDisposed() ? null : getView().toWorld(x, y);
    }

    /** Shows the box (map CRS). */
    public void zoomToBox(Envelope box) {
        if (box != null && box.getWidth() > 0 && box.getHeight() > 0)
            map.getViewportModelInternal().zoomToBox(box);
    }

    /** Shows all layers. */
    public void zoomExtent() {
        zoomToBox(extent());
    }

    /** The union of the layers' bounds in the map's CRS (a default area when there is none). */
    private Envelope extent() {
        Envelope all = new Envelope();
        CoordinateReferenceSystem crs = getCRS();
        for (Layer l : map.getLayersInternal()) {
            try {
                ReferencedEnvelope b = l.getBounds();
                if (b != null && !b.isNull())
                    all.expandToInclude(transform(b, b.getCoordinateReferenceSystem() != null
                            ? b.getCoordinateReferenceSystem() : l.getCRS(), crs));
                FeatureSource fs = l.getResource(FeatureSource.class, null);
                if (fs != null && fs.getBounds() != null && !fs.getBounds().isNull())
                    all.expandToInclude(transform(fs.getBounds(), l.getCRS(), crs));
            } catch (Exception e) {
                PlatformGIS.log("No bounds for layer " + l.getName(), e); //$NON-NLS-1$
            }
        }
        if (all.isNull())
            return new Envelope(-180, 180, -90, 90);
        if (all.getWidth() == 0 || all.getHeight() == 0)
            all.expandBy(Math.max(Math.max(all.getWidth(), all.getHeight()) / 10, 0.01));
        return all;
    }

    /** The coordinate moved from one CRS to another. */
    public static Coordinate transform(Coordinate c, CoordinateReferenceSystem from, CoordinateReferenceSystem to)
            throws Exception {
        if (from == null || to == null || from.equals(to))
            return new Coordinate(c);
        DirectPosition p = CRS.findMathTransform(from, to, true).transform(new DirectPosition2D(c.x, c.y), null);
        return new Coordinate(p.getOrdinate(0), p.getOrdinate(1));
    }

    private static Envelope transform(Envelope e, CoordinateReferenceSystem from, CoordinateReferenceSystem to)
            throws Exception {
        Envelope r = new Envelope();
        r.expandToInclude(transform(new Coordinate(e.getMinX(), e.getMinY()), from, to));
        r.expandToInclude(transform(new Coordinate(e.getMaxX(), e.getMaxY()), from, to));
        r.expandToInclude(transform(new Coordinate(e.getMinX(), e.getMaxY()), from, to));
        r.expandToInclude(transform(new Coordinate(e.getMaxX(), e.getMinY()), from, to));
        return r;
    }

    // ---- drawing ----

    private void paint(GC gc) {
        Rectangle area = canvas.getClientArea();
        gc.setBackground(canvas.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        gc.fillRectangle(area);
        if (area.width <= 0 || area.height <= 0)
            return;
        CoordinateReferenceSystem crs = getCRS();
        View view = getView();
        for (Layer layer : map.getLayersInternal()) {
            if (!layer.isVisible())
                continue;
            try {
                FeatureSource fs = layer.getResource(FeatureSource.class, null);
                MapGraphic graphic = fs == null ? layer.getResource(MapGraphic.class, null) : null;
                File image = fs == null && graphic == null ? layer.getResource(File.class, null) : null;
                if (fs != null)
                    drawFeatures(gc, layer, fs, crs, view);
                else if (graphic != null)
                    graphic.draw(new Context(gc, layer, crs, view));
                else if (image != null)
                    drawImage(gc, layer, image, crs, view);
            } catch (Exception e) {
                PlatformGIS.log("Cannot draw layer " + layer.getName(), e); //$NON-NLS-1$
            }
        }
        if (activeTool != null)
            activeTool.paint(gc);
    }

    private void drawImage(GC gc, Layer layer, File file, CoordinateReferenceSystem crs, View view)
            throws Exception {
        ReferencedEnvelope lb = layer.getBounds();
        if (lb == null)
            return;
        Envelope b = transform(lb, lb.getCoordinateReferenceSystem() != null ? lb.getCoordinateReferenceSystem()
                : layer.getCRS(), crs);
        Envelope v = b.intersection(view.bounds);
        if (v.isNull() || v.getWidth() <= 0 || v.getHeight() <= 0)
            return;
        Image img = images.get(file);
        if (img == null) {
            img = new Image(canvas.getDisplay(), file.getAbsolutePath());
            images.put(file, img);
        }
        Rectangle ir = img.getBounds();
        double sx = ir.width / b.getWidth(), sy = ir.height / b.getHeight();
        int x0 = (int) Math.floor((v.getMinX() - b.getMinX()) * sx), y0 = (int) Math.floor((b.getMaxY() - v.getMaxY()) * sy);
        int x1 = (int) Math.ceil((v.getMaxX() - b.getMinX()) * sx), y1 = (int) Math.ceil((b.getMaxY() - v.getMinY()) * sy);
        x1 = Math.min(Math.max(x1, x0 + 1), ir.width);
        y1 = Math.min(Math.max(y1, y0 + 1), ir.height);
        Point p0 = view.toPixel(b.getMinX() + x0 / sx, b.getMaxY() - y0 / sy);
        Point p1 = view.toPixel(b.getMinX() + x1 / sx, b.getMaxY() - y1 / sy);
        gc.drawImage(img, x0, y0, x1 - x0, y1 - y0, p0.x, p0.y, Math.max(p1.x - p0.x, 1), Math.max(p1.y - p0.y, 1));
    }

    private void drawFeatures(GC gc, Layer layer, FeatureSource fs, CoordinateReferenceSystem crs, View view)
            throws Exception {
        MathTransform tr = CRS.findMathTransform(layer.getCRS(), crs, true);
        Object st = layer.getStyleBlackboard().get(IStyleBlackboard.SLD);
        Style style = st instanceof Style ? (Style) st : null;
        Feature edit = map.getEditManagerInternal().getEditLayer() == layer
                ? map.getEditManagerInternal().getEditFeature() : null;
        FeatureIterator it = fs.getFeatures().features();
        while (it.hasNext()) {
            Feature f = it.next();
            Geometry g = f.getDefaultGeometry();
            if (g == null)
                continue;
            Symbolizer sym = symbolizer(style, f);
            Color fill = new Color(0, 0, 255), line = new Color(0, 0, 0);
            int width = 1;
            if (sym instanceof PointSymbolizer && ((PointSymbolizer) sym).getGraphic() != null
                    && ((PointSymbolizer) sym).getGraphic().getMark() != null) {
                Mark m = ((PointSymbolizer) sym).getGraphic().getMark();
                fill = color(m.getFillColor(), fill);
                line = color(m.getBorderColor(), line);
            } else if (sym instanceof LineSymbolizer && ((LineSymbolizer) sym).getStroke() != null) {
                line = color(eval(((LineSymbolizer) sym).getStroke().getColor(), f), line);
                Object w = eval(((LineSymbolizer) sym).getStroke().getWidth(), f);
                width = w instanceof Number ? Math.max(1, ((Number) w).intValue()) : 1;
            }
            gc.setLineWidth(width);
            gc.setForeground(line);
            gc.setBackground(fill);
            boolean selected = edit != null && edit.getID().equals(f.getID());
            for (int i = 0; i < g.getNumGeometries(); i++) {
                Geometry part = g.getGeometryN(i);
                Coordinate[] cs = part.getCoordinates();
                int[] pts = new int[cs.length * 2];
                for (int j = 0; j < cs.length; j++) {
                    DirectPosition p = tr.transform(new DirectPosition2D(cs[j].x, cs[j].y), null);
                    Point px = view.toPixel(p.getOrdinate(0), p.getOrdinate(1));
                    pts[2 * j] = px.x;
                    pts[2 * j + 1] = px.y;
                }
                if (part instanceof LineString)
                    gc.drawPolyline(pts);
                else if (pts.length == 2) {
                    gc.fillRectangle(pts[0] - 3, pts[1] - 3, 7, 7);
                    gc.drawRectangle(pts[0] - 3, pts[1] - 3, 6, 6);
                }
                if (selected) {
                    gc.setForeground(canvas.getDisplay().getSystemColor(SWT.COLOR_RED));
                    gc.setLineWidth(2);
                    for (int j = 0; j < pts.length; j += 2)
                        gc.drawRectangle(pts[j] - 6, pts[j + 1] - 6, 12, 12);
                    gc.setForeground(line);
                    gc.setLineWidth(width);
                }
            }
        }
    }

    /** The first symbolizer of the first rule that takes the feature (else rules when none does). */
    private static Symbolizer symbolizer(Style style, Feature f) {
        if (style == null || style.getFeatureTypeStyles() == null)
            return null;
        for (FeatureTypeStyle fts : style.getFeatureTypeStyles()) {
            Rule elseRule = null;
            for (Rule r : fts.getRules()) {
                if (r.isElseFilter()) {
                    if (elseRule == null)
                        elseRule = r;
                    continue;
                }
                Filter filter = r.getFilter();
                if ((filter == null || filter.contains(f)) && r.getSymbolizers().length > 0)
                    return r.getSymbolizers()[0];
            }
            if (elseRule != null && elseRule.getSymbolizers().length > 0)
                return elseRule.getSymbolizers()[0];
        }
        return null;
    }

    private static Object eval(Expression e, Feature f) {
        return e == null ? null : e.evaluate(f);
    }

    /** An SWT colour for a java.awt.Color or a "#RRGGBB" text; the fallback otherwise. */
    private static Color color(Object value, Color fallback) {
        if (value instanceof java.awt.Color) {
            java.awt.Color c = (java.awt.Color) value;
            return new Color(c.getRed(), c.getGreen(), c.getBlue());
        }
        if (value instanceof String) {
            try {
                return color(java.awt.Color.decode(((String) value).trim()), fallback);
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return fallback;
    }

    /** What a map graphic draws with: the canvas in pixels, and the world-pixel conversion. */
    private class Context implements MapGraphicContext, ViewportGraphics, IViewportModel {
        private final GC gc;
        private final Layer layer;
        private final CoordinateReferenceSystem crs;
        private final View view;
        private java.awt.Color color = java.awt.Color.BLACK;

        Context(GC gc, Layer layer, CoordinateReferenceSystem crs, View view) {
            this.gc = gc;
            this.layer = layer;
            this.crs = crs;
            this.view = view;
            gc.setForeground(new Color(0, 0, 0));
            gc.setLineWidth(1);
            gc.setLineStyle(SWT.LINE_SOLID);
        }

        public CoordinateReferenceSystem getCRS() {
            return crs;
        }

        public ViewportGraphics getGraphics() {
            return this;
        }

        public ILayer getLayer() {
            return layer;
        }

        public List<ILayer> getMapLayers() {
            return map.getMapLayers();
        }

        public IViewportModel getViewportModel() {
            return this;
        }

        public Envelope getBounds() {
            return new Envelope(view.bounds);
        }

        public Envelope worldBounds(java.awt.Rectangle r) {
            return new Envelope(view.toWorld(r.x, r.y), view.toWorld(r.x + r.width, r.y + r.height));
        }

        public java.awt.Point worldToPixel(Coordinate c) {
            Point p = view.toPixel(c.x, c.y);
            return new java.awt.Point(p.x, p.y);
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
            gc.drawLine(x1, y1, x2, y2);
        }

        public java.awt.Shape getClip() {
            Rectangle r = gc.getClipping();
            return new java.awt.Rectangle(r.x, r.y, r.width, r.height);
        }

        public java.awt.Color getColor() {
            return color;
        }

        public void setColor(java.awt.Color c) {
            color = c;
            gc.setForeground(MapEditor.color(c, gc.getForeground()));
        }

        public void setStroke(int style, int width) {
            gc.setLineStyle(style >= SWT.LINE_SOLID && style <= SWT.LINE_DASHDOTDOT ? style : SWT.LINE_SOLID);
            gc.setLineWidth(width);
        }
    }
}
