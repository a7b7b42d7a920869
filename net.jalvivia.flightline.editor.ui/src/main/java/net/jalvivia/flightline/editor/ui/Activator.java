package net.jalvivia.flightline.editor.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;

import net.jalvivia.udig.project.IBlackboard;
import net.jalvivia.udig.project.ILayer;
import net.jalvivia.udig.project.ui.ApplicationGIS;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.geotools.data.FeatureSource;
import org.geotools.feature.Feature;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.filter.Filter;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {
	// The plug-in ID
	public static final String PLUGIN_ID = "net.jalvivia.flightline.editor.ui";

	// The shared instance
	private static Activator plugin;

	/**
	 * There should be exactly one layer with a name ending in this String.
	 */
	public static final String POINT_FILENAME_SUFFIX = "_points";
	
	/**
	 * ID in the uDig Blackboard where the current line ID is stored.
	 */
	private static final String CURRENT_LINE_ID = "CURRENT_LINE_ID";
	
	/**
	 * Generic red.
	 */
	public static final RGB ERROR_COLOUR = new RGB(225, 175, 175);

	private int currentLineID = -1;
	
	/**
	 * The constructor
	 */
	public Activator() {
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// getDefault returns null after stop.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Retrieves the features from the given FeatureSource that match the given 
	 * Filter.  The features are sorted by line_id and pnt_no, ascending.  The
	 * Integer comparison of pnt_no is attempted first; if pnt_no is not a number,
	 * its non-digit characters are stripped and the remaining digits are compared.
	 * A pnt_no without any digits sorts first.
	 * 
	 * All the Features are placed in an array prior to sorting.  Hence this code
	 * is potentially a memory hog.
	 */
	public static Feature[] getSortedFlightlines(FeatureSource source, Filter filter) throws NoSuchElementException, IOException
	{
		FeatureCollection fc = source.getFeatures(filter);
		
		List<Feature> insanityBypass = new ArrayList<Feature>();
		FeatureIterator iterator = fc.features();
		int count = 0;
		while(iterator.hasNext()) {
			Feature f = iterator.next();
			insanityBypass.add(f);
			count++;
		}
		iterator.close();
		
		// Count equals the list size, so the given array is filled exactly.
		Feature[] features = insanityBypass.toArray(new Feature[count]);
		
		Arrays.sort(features, new Comparator<Feature>() {
			public int compare(Feature o1, Feature o2) {
				// Points are grouped by line_id first; pnt_no only orders points within the same
				// line.
				Integer lineID1 = (Integer) o1.getAttribute("line_id");
				Integer lineID2 = (Integer) o2.getAttribute("line_id");
				int result = lineID1.compareTo(lineID2);
				if (result != 0) {
					return result;
				}
				
				
				String s1 = (String) o1.getAttribute("pnt_no");
				String s2 = (String) o2.getAttribute("pnt_no");
				Integer i1 = null;
				Integer i2 = null;
				String nonNumerical = "[^0-9]";
				
				try {
					i1 = Integer.parseInt(s1);
				} catch (NumberFormatException e) {
					// Non-digits are stripped and the rest are joined, so "A12" compares as 12 and
					// "1b2" as 12.
					s1 = s1.replaceAll(nonNumerical, "");
					if (s1 == null || "".equals(s1)) {
						// A pnt_no with no digits sorts first; two such point numbers are equal.
						return "".equals(s2.replaceAll(nonNumerical, "")) ? 0 : -1;
					} else {
						i1 = Integer.parseInt(s1);
					}
				}
				try {
					i2 = Integer.parseInt(s2);
				} catch (NumberFormatException e) {
					s2 = s2.replaceAll(nonNumerical, "");
					if (s2 == null || "".equals(s2)) {
						return 1;
					} else {
						i2 = Integer.parseInt(s2);
					}
				}
				
				// The comparison is numeric, so "10" sorts after "9".
				return i1.compareTo(i2);
			}
		});
		
		return features;
	}
	
	/**
	 * Searches for the point-layer.  If more than one point layer is found, the first
	 * one found is returned.  A warning is logged if this is the case.
	 * @return the point layer, or null if there is none
	 */
	public static ILayer retrievePointLayer() {
		List<ILayer> layers = ApplicationGIS.getActiveMap().getMapLayers();
		ILayer pointLayer = null;
		for (ILayer layer : layers) {
			String id = layer.getID().toExternalForm();
			// Any layer whose ID contains the suffix anywhere counts, not only one that ends with
			// it.
			int i = id.lastIndexOf(POINT_FILENAME_SUFFIX);
			if (i > -1) {
				if (pointLayer == null) {
					pointLayer = layer;
				} else {
					// Later matches are logged and ignored; the first in map layer order is kept.
					String msg = "Found two layers that end in "+POINT_FILENAME_SUFFIX+", but there should be only one. Using the first one, but this may be incorrect.";
					Status status = new Status(IStatus.WARNING, PLUGIN_ID, 0, msg, null);
					getDefault().getLog().log(status);
				}
			}
		}
		return pointLayer;
	}

	/**
	 * Returns the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * retrieves the current line ID from the blackboard of the point layer.
	 * 
	 * If the current line is not stored then it will be stored with the
	 * value of 1 larger than the largest value of 'line_id' in the layer.
	 * 
	 * @return the current line id
	 */
	public static int getCurrentLineID() {
		// A point layer must exist in the active map before this is called.
		ILayer layer = retrievePointLayer();
		IBlackboard bb = layer.getBlackboard();
		if (!bb.contains(CURRENT_LINE_ID)) {
			// Starting at 0 means an empty layer, or one with only null or non-positive line_id
			// values, yields 1.
			int value = 0;
			FeatureIterator iter;
			try {
				FeatureSource source = layer.getResource(FeatureSource.class, new NullProgressMonitor());
				iter = source.getFeatures().features();
			} catch (IOException e) {
				// The IOException is wrapped so callers need not declare it.
				throw (RuntimeException) new RuntimeException().initCause(e);
			}
			while (iter.hasNext()) {
				Feature f = iter.next();
				Integer v = (Integer) f.getAttribute("line_id");
				if (v != null && v > value) {
					value = v;
				}
			}
			iter.close();
			
			value = value + 1;
			// Stored on the layer's blackboard, so later calls reuse it without scanning features
			// again.
			bb.putInteger(CURRENT_LINE_ID, value);
		}
		
		return ((Integer) bb.get(CURRENT_LINE_ID)).intValue();
	}

	public static void incrementLineID() {
		ILayer layer = retrievePointLayer();
		IBlackboard bb = layer.getBlackboard();
		if (!bb.contains(CURRENT_LINE_ID)) {
			// The first call only seeds the value (largest line_id plus 1) and does not add
			// another 1.
			getCurrentLineID();
		} else {
			int v = bb.getInteger(CURRENT_LINE_ID);
			// For example, a stored 5 becomes 6.
			v++;
			bb.put(CURRENT_LINE_ID, v);
		}
	}
}
