package net.jalvivia.flightline.editor.ui.internal;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineSegment;
import com.vividsolutions.jts.geom.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import net.jalvivia.flightline.editor.ui.FlightlineEditorPlugin;
import net.jalvivia.udig.project.ILayer;
import net.jalvivia.udig.project.IMap;
import net.jalvivia.udig.project.internal.Layer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.geotools.data.FeatureSource;
import org.geotools.data.FeatureStore;
import org.geotools.feature.Feature;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureCollections;
import org.geotools.feature.FeatureType;
import org.geotools.feature.IllegalAttributeException;
import org.geotools.filter.AbstractFilterImpl;
import org.geotools.filter.Filter;
import org.geotools.filter.FilterVisitor;

/**
 * Action for interpolating points.
 * 
 * <p>
 * Points need to be interpolated if not all the points along a flightline have
 * been surveyed. By interpolating points, the logical path a flightline takes
 * is defined.
 * </p>
 * 
 * <p>
 * For every pair of consecutive points on the same flightline, a new point is
 * created for each missing point number between them, placed evenly along the
 * segment joining the two points.
 * </p>
 * 
 * <B>Notes</b>
 * <ul>
 * <li>Only points whose point number is numeric are used.</li>
 * <li>The action is only enabled when exactly one flightline point layer is
 * selected.</li>
 * </ul>
 */
public class InterpolatePointsAction implements IWorkbenchWindowActionDelegate {
	/**
	 * The workbench window we are working in; provided by the init method
	 */
	private IWorkbenchWindow window;

	/**
	 * Reference to the layer we will interpolate points for.
	 */
	private Layer layer;

	/**
	 * Dispose of this object.
	 * 
	 * <p>
	 * Does nothing.
	 * </p>
	 * 
	 */
	public void dispose() {
	}

	/**
	 * Provides the Action with the window it will work in.
	 * 
	 * @param window
	 *            The window to working in.
	 */
	public void init( IWorkbenchWindow window ) {
		this.window = window;
	}

	/**
	 * Performs the action.
	 * 
	 * @param action
	 */
	public void run( IAction action ) {

		// The layer may have been removed since the user selected it.
		if (this.layer == null) {
			String msg = "Unable to find point layer. Cannot continue."; //$NON-NLS-1$
			IStatus status = new Status(IStatus.ERROR, "net.jalvivia.flightline.editor.ui", 0, msg, null); //$NON-NLS-1$
			FlightlineEditorPlugin.getDefault().getLog().log(status);
			return;
		}

		FeatureSource ds;
		try {
			ds = layer.getResource(FeatureSource.class, new NullProgressMonitor());
		} catch (IOException e) {
			// run cannot throw checked exceptions, so the IOException is rethrown unchecked with
			// the original kept as its cause.
			throw (RuntimeException) new RuntimeException().initCause(e);
		}

		// Keep only flightpoints whose point number is numeric.
		Filter nonNumericalFilter = new AbstractFilterImpl(){
			// Integer.parseInt throws NumberFormatException on null as well, so points with no
			// point number are dropped along with non-numeric ones.
			public boolean contains(Feature feature) {
				String pointNumber = (String) feature.getAttribute("pnt_no"); //$NON-NLS-1$
				try {
					Integer.parseInt(pointNumber);
				} catch (NumberFormatException e) {
					return false;
				}
				return true;
			}

			public void accept(FilterVisitor visitor) {
					visitor.visit(this);
			}
		};

		// Load the flightpoints!
		Feature[] features;
		try {
			// Gaps are only filled between neighbours in this array, so points of one flightline
			// must sit next to each other in it, in point-number order.
			features = FlightlineEditorPlugin.getSortedFlightlines(ds, nonNumericalFilter);
		} catch (NoSuchElementException e1) {
			throw (RuntimeException) new RuntimeException().initCause(e1);
		} catch (IOException e1) {
			throw (RuntimeException) new RuntimeException().initCause(e1);
		}
		
		// Interpolate points!!!
		Envelope modifiedBounds = null;
		List<Feature> newFeatures = new ArrayList<Feature>();
		for (int i = 0; i < features.length; i++) {
			Feature current = features[i];
			FeatureType featureType = current.getFeatureType();

			// The last feature has no successor to pair with.
			if (i >= features.length - 1)
				break;

			// Create new flightpoint
			String overlay = (String) current.getAttribute("overlay"); //$NON-NLS-1$
			String roll = (String) current.getAttribute("roll_no"); //$NON-NLS-1$
			Integer lineID = (Integer) current.getAttribute("line_id"); //$NON-NLS-1$

			Feature next = features[i + 1];
			Integer nextID = (Integer) next.getAttribute("line_id"); //$NON-NLS-1$
			// Consecutive points on different flightlines are never joined.
			if (nextID.equals(lineID)) {
				String s1 = (String) current.getAttribute("pnt_no"); //$NON-NLS-1$
				String s2 = (String) next.getAttribute("pnt_no"); //$NON-NLS-1$
				int min = Integer.parseInt(s1);
				int max = Integer.parseInt(s2);
				int diff = max - min;
				// An empty range adds nothing: numbers 10 and 11 have no gap, and the next number
				// being lower also yields no points. Numbers 10 and 14 yield 11, 12 and 13.
				for (int j = min + 1; j < max; j++) {
					// Create new attribute values
					String pointNumber = "" + j;
					// 1 marks a generated point; LineMapgraphic skips features whose intrpltd is 1
					// when drawing lines.
					Integer interpolated = new Integer(1);

					// Geometry
					Point currPoint = (Point) current.getAttribute("the_geom"); //$NON-NLS-1$
					Point nextPoint = (Point) next.getAttribute("the_geom"); //$NON-NLS-1$
					// Fraction of the way from current to next; for 10 and 14, point 12 gives (12
					// - 10) / 4 = 0.5, the midpoint.
					double pointAlong = ((double) j - min) / diff;

					Point geom = createNewPoint(currPoint, nextPoint, pointAlong);
					// The bounds cover only the new points and stay null when none were created.
					if (modifiedBounds == null)
						modifiedBounds = new Envelope(geom.getCoordinate());
					else
						modifiedBounds.expandToInclude(geom.getCoordinate());

					// Create flightpoint based on the schema of the current point
					Feature newFeature;
					try {
						// Values must follow the attribute order of the point schema: geometry,
						// line id, interpolated flag, roll, overlay, point number.
						newFeature = featureType.create(new Object[] { geom, lineID, interpolated, roll, overlay, pointNumber });
					} catch (IllegalAttributeException e) {
						throw (RuntimeException) new RuntimeException().initCause(e);
					}

					// Add the interpolated point to the list
					newFeatures.add(newFeature);
				}
			}
		}

		// add the new points
		if (!(ds instanceof FeatureStore)) {
			String msg = "Unable to write to datastore. Cannot continue."; //$NON-NLS-1$
			IStatus status = new Status(IStatus.ERROR, "net.jalvivia.flightline.editor.ui", 0, msg, null); //$NON-NLS-1$
			FlightlineEditorPlugin.getDefault().getLog().log(status);
			return;
		}
		FeatureStore store = (FeatureStore) ds;
		final FeatureCollection collection = FeatureCollections.newCollection();

		collection.addAll(newFeatures);

		try {
			// Delivery and refresh are switched off so listeners, such as those of LineMapgraphic,
			// do not redraw for each added feature. The finally block turns them back on even if
			// the add fails.
			layer.eSetDeliver(false);
			FlightlineEditorPlugin.setRefreshEnabled(false);
			store.addFeatures(collection);
		} catch (IOException e) {
			throw (RuntimeException) new RuntimeException().initCause(e);
		} finally {
			layer.eSetDeliver(true);
			FlightlineEditorPlugin.setRefreshEnabled(true);
		}
		// One refresh over the new points replaces the ones suppressed during the add.
		layer.refresh(modifiedBounds);
	}

	private Point createNewPoint(Point currPoint, Point nextPoint, double pointAlong) {
		Coordinate current = currPoint.getCoordinate();
		Coordinate next = nextPoint.getCoordinate();

		LineSegment ls = new LineSegment(current, next);
		// 0 gives the start point and 1 the end point; the coordinates stay in the layer's own
		// CRS.
		Coordinate newCoord = ls.pointAlong(pointAlong);

		GeometryFactory geomFac = new GeometryFactory();
		return geomFac.createPoint(newCoord);
	}

	/**
	 * Responds to the user changing their selection in the layer viewer.
	 * 
	 * <p>
	 * The selection is intercepted to ensure that only one layer is selected.
	 * </p>
	 * 
	 * @param action
	 * @param selection
	 */
	public void selectionChanged( IAction action, ISelection selection ) {

		if (selection instanceof IStructuredSelection) {
			IStructuredSelection s = (IStructuredSelection) selection;
			boolean found = false;

			Iterator iter = s.iterator();
			Object obj = null;
			while( iter.hasNext() ) {
				obj = iter.next();

				if (obj instanceof IMap) {
					IMap map = (IMap) obj;

					// Every point layer in a selected map counts toward the limit of one.
					for( final ILayer layer : map.getMapLayers() ) {
						FeatureSource fs;
						try {
							fs = layer.getResource(FeatureSource.class, new NullProgressMonitor());
						} catch (IOException e) {
							throw (RuntimeException) new RuntimeException().initCause(e);
						}

						if (fs != null && FlightlineEditorPlugin.isPointSchema(fs.getSchema())) {
							// A second point layer makes the choice ambiguous, so the action is
							// disabled.
							if (found) {
								// more than one point layer selected: disable the action
								action.setEnabled(false);
								
								// in addition to disabling this action. this variable must also be nulled;
								this.layer = null;

								return;
							}

							found = true;
							// The internal Layer type is kept because run needs eSetDeliver.
							this.layer = (Layer) layer;
						}
					}
				} else if (obj instanceof ILayer) {
					ILayer layer = (ILayer) obj;

					FeatureSource fs;
					try {
						fs = layer.getResource(FeatureSource.class, new NullProgressMonitor());
					} catch (IOException e) {
						throw (RuntimeException) new RuntimeException().initCause(e);
					}

					if (fs != null && FlightlineEditorPlugin.isPointSchema(fs.getSchema())) {
						if (found) {
							// more than one point layer selected: disable the action
							action.setEnabled(false);
							
							// in addition to disabling this action. this variable must also be nulled;
							this.layer = null;

							return;
						}

						found = true;
						this.layer = (Layer) layer;
					}
				}
			}

			if (found) {
				action.setEnabled(true);
				assert layer != null;
				return;
			}
		}

		// Reached when the selection is not structured or holds no point layer.
		action.setEnabled(false);
		layer = null;
	}
}
