package net.jalvivia.flightline.editor.ui.internal;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.NoSuchElementException;

import net.jalvivia.flightline.editor.ui.FlightlineEditorPlugin;
import net.jalvivia.udig.mapgraphic.MapGraphic;
import net.jalvivia.udig.mapgraphic.MapGraphicContext;
import net.jalvivia.udig.project.ILayer;
import net.jalvivia.udig.project.ILayerListener;
import net.jalvivia.udig.project.LayerEvent;
import net.jalvivia.udig.ui.graphics.ViewportGraphics;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.geotools.data.FeatureEvent;
import org.geotools.data.FeatureListener;
import org.geotools.data.FeatureSource;
import org.geotools.feature.Feature;
import org.geotools.filter.AbstractFilterImpl;
import org.geotools.filter.Filter;
import org.geotools.filter.FilterVisitor;
import org.geotools.geometry.DirectPosition2D;
import org.geotools.referencing.CRS;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;
import org.opengis.spatialschema.geometry.DirectPosition;
import org.opengis.spatialschema.geometry.MismatchedDimensionException;

/**
 * Responsible for drawing lines between adjacent points in a flightlines layer.
 * This mapgraphic should <I>only</i> be used when the layer is a flightlines layer.
 * 
 */
public class LineMapgraphic implements MapGraphic {
	
	/**
	 * The unique identifier for this extension point.
	 */
	public static final String ID = "net.jalvivia.flightline.editor.ui.lineMapgraphic";
	
	/**
	 * The colours used to draw lines.
	 * 
	 * <p>
	 * There are five colours used, repeated for flight lines 5 and above.
	 * </p>
	 * 
	 */
	private static final Color[] colours = new Color[] { Color.RED, Color.MAGENTA, Color.CYAN, Color.YELLOW, Color.ORANGE };
	
	/**
	 * Filter out all but seeded flightpoints
	 */
	private Filter pointNumNotNull = new AbstractFilterImpl(){
		// Features whose intrpltd is null are kept; only a value of 1 excludes them.
		public boolean contains(
				Feature feature) {
			//Ignore points interpolated using this tool
			Integer interpolated=(Integer) feature.getAttribute("intrpltd"); //$NON-NLS-1$
			if(interpolated!=null)
				if(interpolated.intValue()==1)
					return false;
			
			// Points with a null or empty point number are left out of the lines.
			String pointNumber=(String) feature.getAttribute("pnt_no"); //$NON-NLS-1$
			if(pointNumber==null || "".equals(pointNumber)) //$NON-NLS-1$
				return false;
			return true;
		}

		public void accept(FilterVisitor visitor) {
				visitor.visit(this);
		}
	};
	
	/**
	 * These instances are shared by all point layers. Each draw reassigns their layer fields, so
	 * the fields hold the last point layer drawn.
	 */
	private LayerListener layerListener=new LayerListener();
	private PointLayerRefreshListener featureListener=new PointLayerRefreshListener();

	/* (non-Javadoc)
	 * @see net.jalvivia.udig.mapgraphic.MapGraphic#draw(net.jalvivia.udig.mapgraphic.MapGraphicContext)
	 */
	public void draw( final MapGraphicContext context ) {
		IProgressMonitor monitor = new NullProgressMonitor();

		for( ILayer layer : context.getMapLayers() ) {
				// Hidden layers get no lines and no listeners.
				if (!layer.isVisible())
					continue;

			try {
				FeatureSource source = layer.getResource(FeatureSource.class, monitor);
				
				if (source!=null && FlightlineEditorPlugin.isPointSchema(source.getSchema())) {
					
					attachListeners(layer, context, source);
					
					drawLines(layer, context, monitor);
				}
			} catch (Exception e) {
				String msg = "IOException while accessing layer: {0}"; //$NON-NLS-1$
				msg = MessageFormat.format(msg, layer.getName());

				IStatus status = new Status(IStatus.ERROR, "net.jalvivia.flightline.editor.ui", 0, msg, e); //$NON-NLS-1$
				
				FlightlineEditorPlugin.getDefault().getLog().log(status);
			}
		}
				
	}

	private void attachListeners(ILayer layer, final MapGraphicContext context, FeatureSource source) {
		// Listeners refresh the lines when the point layer changes.
		layerListener.layer=layer;
		layerListener.mapgraphicLayer=context.getLayer();
		
		featureListener.layer=layer;
		featureListener.mapgraphicLayer=context.getLayer();
		
		// remove first so each listener is registered only once
		layer.removeListener(layerListener);
		layer.addListener(layerListener);
		
		source.removeFeatureListener(featureListener);
		source.addFeatureListener(featureListener);
	}

	private void drawLines( ILayer layer, MapGraphicContext context, IProgressMonitor monitor ) throws NoSuchElementException, IOException,
			FactoryException, MismatchedDimensionException, TransformException {

		// Lenient lookup still gives a transform when datum-shift information is missing, at some
		// loss of accuracy.
		MathTransform transform = CRS.findMathTransform(layer.getCRS(), context.getCRS(), true);

		FeatureSource source = layer.getResource(FeatureSource.class, monitor);
		Feature[] sortedFeatures = FlightlineEditorPlugin.getSortedFlightlines(source, pointNumNotNull);

		// draw it!
		ViewportGraphics g = context.getGraphics();
		// The caller's colour is restored in the finally block, whatever happens while drawing.
		Color cachedColour = g.getColor();
		// Render features
		try {
			
			Envelope env;
			// With a clip, only the region being redrawn is tested; otherwise the whole viewport
			// is tested.
			if(g.getClip()!=null){
				Shape clip=g.getClip();
				java.awt.Rectangle bounds=clip.getBounds();
				env=context.worldBounds(bounds);
			} else {
				env=context.getViewportModel().getBounds();
			}
			
			for( int i = 0; i < sortedFeatures.length; i++ ) {
				// get current feature...
				final Feature curr = sortedFeatures[i];
				Feature next = (i + 1 < sortedFeatures.length) ? sortedFeatures[i + 1] : null;
				
				if(next!=null){
					Integer currID=(Integer)curr.getAttribute("line_id");  //$NON-NLS-1$
	
					if(currID!=null){
						Integer nextID=(Integer)next.getAttribute("line_id");  //$NON-NLS-1$
						// Determine whether next point is on the same flightline
						if ((nextID != null) && (nextID.intValue() == currID.intValue())) {
							
							Point currPoint = (Point) curr.getAttribute("the_geom"); //$NON-NLS-1$
							currPoint = transform(currPoint, transform);
		
							Point nextPoint = (Point) next.getAttribute("the_geom"); //$NON-NLS-1$
							nextPoint = transform(nextPoint, transform);
		
							//calculate on screen representation using the current map context.
							if(env.contains(currPoint.getCoordinate()) || env.contains(nextPoint.getCoordinate())) {
								java.awt.Point currPixel=context.worldToPixel(currPoint.getCoordinate());
								java.awt.Point nextPixel=context.worldToPixel(nextPoint.getCoordinate());
								
								g.setColor(generateColour(currID));
								g.setStroke(1, 2);
								g.drawLine(currPixel.x, currPixel.y, nextPixel.x, nextPixel.y);
							}
						}
					}
				}
			}
		} finally {
			// restore the original colour
			g.setColor(cachedColour);
		}
	}

	/**
	 * Only x and y are transformed; any z value is dropped.
	 */
	private Point transform( Point source, MathTransform transform ) throws MismatchedDimensionException, TransformException {
		DirectPosition pos = new DirectPosition2D(source.getX(), source.getY());
		pos = transform.transform(pos, null);
		Coordinate coord = new Coordinate(pos.getOrdinate(0), pos.getOrdinate(1));
		return new GeometryFactory().createPoint(coord);
	}

	/**
	 * Generates a colour based on the current flightline.
	 * 
	 * <p>
	 * This method cycles through a list of colours so that we don't run out of
	 * colours for the 5th flightline+.
	 * </p>
	 * 
	 * @param lineID
	 *            The lineID of the last seen flightline.
	 * @return A colour.
	 */
	private Color generateColour( int lineID ) {
		int length = colours.length;
		// Line 7 gives 7 % 5 = 2, which is CYAN. Ids are expected to be zero or more, since a
		// negative id would give a negative index.
		int index = lineID % length;
		
		return colours[index];
	}
	
	/**
	 * LayerListener will <i>refresh</i> the mapgraphic layer whenever a filter or edit
	 * LayerEvent occurs on the point layer.
	 */
	private class LayerListener implements ILayerListener {
		/** the point layer being listened to */
		ILayer layer=null;
		/** the layer responsible for this mapgraphic; set while drawing (so we can refresh) */
		ILayer mapgraphicLayer;
		public LayerListener() {
		}
		public void refresh(LayerEvent event) {
			// stop listening once the map is no longer available
			if( layer.getMap()==null || layer.getMap().getViewportModel()==null ||
					layer.getMap().getRenderManager()==null ||
					layer.getMap().getViewportModel().getBounds()==null ){
				
				// The listener removes itself once the map or its viewport is gone.
				layer.removeListener(this);
				return;
			}
			
			// This stays off while InterpolatePointsAction adds features in bulk.
			if(!FlightlineEditorPlugin.isRefreshEnabled()) return;
			
			// only filter and edit events are relevant
			if( event.getType()==LayerEvent.EventType.FILTER || event.getType()==LayerEvent.EventType.EDIT_EVENT){
				FlightlineEditorPlugin.debug("**** [LayerListener for "+layer.getName()+"] **** :: refreshing"); //$NON-NLS-1$ //$NON-NLS-2$
				
				Envelope env=layer.getMap().getViewportModel().getBounds();
		        layer.getMap().getRenderManager().refresh(mapgraphicLayer, env);
			}
		}
	}

	/**
	 * PointLayerRefreshListener will cause the <i>rendered</i> lines to <i>refresh</i> by forcing
	 * a explicit redraw upon receiving a FeatureEvent for an associated PointLayer.
	 */
	private class PointLayerRefreshListener implements FeatureListener {
		
		/** the Layer we are looking at is stored here, as a convenient method to access the Map object for refreshing */
		ILayer layer;
		/** the layer responsible for this mapgraphic; set while drawing (so we can refresh) */
		ILayer mapgraphicLayer;
		
		public PointLayerRefreshListener() {
		}
		public void changed(FeatureEvent featureEvent) {
			// stop listening once the map is no longer available
			if( layer.getMap()==null || layer.getMap().getViewportModel()==null ||
					layer.getMap().getViewportModel().getBounds()==null ){
				
				// The listener is removed from the source that fired the event.
				featureEvent.getFeatureSource().removeFeatureListener(this);
				return;
			}
			
			// Don't refresh if refresh ability is disabled
			if(!FlightlineEditorPlugin.isRefreshEnabled()) return;

			// Oh we have been modified! Redraw now!
			Envelope bounds=layer.getMap().getViewportModel().getBounds();
			
			layer.getMap().getRenderManager().refresh(mapgraphicLayer, bounds);
			
			FlightlineEditorPlugin.debug("**** LineMapGraphic **** Refreshing. Layer: "+layer.getName()); //$NON-NLS-1$
		}
	}
}
