package net.jalvivia.flightline.editor.ui;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Point;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;

import net.jalvivia.udig.catalog.CatalogPlugin;
import net.jalvivia.udig.catalog.IGeoResource;
import net.jalvivia.udig.catalog.IService;
import net.jalvivia.udig.catalog.IServiceFactory;
import net.jalvivia.udig.catalog.URLUtils;
import net.jalvivia.udig.catalog.memory.MemoryServiceExtensionImpl;
import net.jalvivia.udig.project.IBlackboard;
import net.jalvivia.udig.project.ILayer;
import net.jalvivia.udig.project.internal.Map;
import net.jalvivia.udig.project.internal.Project;
import net.jalvivia.udig.project.internal.ProjectPlugin;
import net.jalvivia.udig.project.internal.ProjectRegistry;

import net.jalvivia.flightline.editor.ui.internal.FakestoreFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.geotools.data.FeatureEvent;
import org.geotools.data.FeatureListener;
import org.geotools.data.FeatureSource;
import org.geotools.data.shapefile.indexed.IndexedShapefileDataStore;
import org.geotools.factory.FactoryConfigurationError;
import org.geotools.feature.AttributeType;
import org.geotools.feature.AttributeTypeFactory;
import org.geotools.feature.Feature;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.FeatureType;
import org.geotools.feature.FeatureTypeBuilder;
import org.geotools.feature.SchemaException;
import org.geotools.feature.type.GeometricAttributeType;
import org.geotools.filter.Filter;
import org.geotools.referencing.CRS;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class FlightlineEditorPlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "net.jalvivia.flightline.editor.ui";

	// The shared instance
	private static FlightlineEditorPlugin plugin;
	public static final String POINT_FILENAME_SUFFIX = "-points";

	/**
	 * Refreshes the given layer whenever its feature source fires a change
	 * event, as long as refreshing is enabled. Once the layer no longer has a
	 * usable map or viewport, the listener removes itself from the source.
	 */
	public static class PointLayerRefreshListener implements FeatureListener {
	    ILayer layer;

	    public PointLayerRefreshListener( ILayer layer ) {
	        this.layer = layer;
	    }

	    public void changed( FeatureEvent featureEvent ) {
	        // A layer without a map, viewport model or bounds cannot be redrawn, so it falls
	        // through and unregisters itself from the source.
	        if( layer.getMap() != null && layer.getMap().getViewportModel() != null
	                && layer.getMap().getViewportModel().getBounds() != null ) {
	            // With refresh off, the listener stays registered but skips the redraw, so bulk
	            // edits avoid one redraw per feature event.
	            if( FlightlineEditorPlugin.isRefreshEnabled() ) {
	                Envelope bounds = layer.getMap().getViewportModel().getBounds();
	                layer.getMap().getRenderManager().refresh(layer, bounds);
	                FlightlineEditorPlugin.debug("FEP: old listener listening");
	            }
	            // Returning here keeps the listener attached for later events.
	            return;
	        }
	        FlightlineEditorPlugin.debug("PointLayerRefreshListener de-registering self. Previously operated on layer: " + layer.getName());
	        // Detaches from the source that fired this event, so later events from that source no
	        // longer reach this listener.
	        featureEvent.getFeatureSource().removeFeatureListener(this);
	    }
	}
	
	/** 
	 * When live refresh events are turned on, a listener will cause the layer of
	 * interest to get refreshed when the feature source drawn by that layer 
	 * fires off a featureChanged event.  Which can be very cumbersome and
	 * slow when bulk editing of features is desired.  When give a way to turn 
	 * this refresh on / off to act as a band-aid.  
	 */
	private static boolean refreshEnabled = true;
	
    /**
     * The colour signifying an error colour background. 
     */
    public static final RGB ERROR_COLOUR = new RGB(225, 175, 175);

	/**
	 * Cached instance of the project.
	 */
	private Project project;

	/**
	 * Cached in-memory service serving the flightline line features.
	 */
	private IService flightlineService;
	
    
	/**
     * @return the refreshEnabled
     */
    public static boolean isRefreshEnabled() {
        return refreshEnabled;
    }
    
    /**
     * When live refresh events are turned on, a listener will cause the layer of
     * interest to get refreshed when the feature source drawn by that layer 
     * fires off a featureChanged event.  Which can be very cumbersome and
     * slow when bulk editing of features is desired.  When give a way to turn 
     * this refresh on / off to act as a band-aid.
     *  
     * @param refreshEnabled the refreshEnabled to set
     */
    public static void setRefreshEnabled( boolean refreshEnabled ) {
        // The flag is static, so this turns refreshing on or off for every
        // PointLayerRefreshListener at once.
        FlightlineEditorPlugin.refreshEnabled = refreshEnabled;
    }
	
	/**
	 * The constructor
	 */
	public FlightlineEditorPlugin() {
		// Each construction replaces the shared instance that getDefault returns.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugins#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start( BundleContext context ) throws Exception {
		super.start( context );
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugins#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop( BundleContext context ) throws Exception {
		// After stop, getDefault returns null until a new instance is constructed.
		plugin = null;
		super.stop( context );
	}

	/**
	 * Just gets around the try / catch boilerplate for getting sorted
	 * flightlines.
	 * 
	 * @param source
	 *            feature source to read from
	 * @param filter
	 *            usually Filter.NONE to return all features.
	 * @return an array of features sorted by line ID.
	 * @throws NoSuchElementException
	 * @throws IOException
	 */
	public static Feature[] getSortedFlightlines( FeatureSource source, Filter filter ) throws NoSuchElementException, IOException {        		
        // Sorts by line ID, then by point number.
        return getSortedFlightlines(source, filter, true);
	}
	
	/**
	 * Just gets around the try / catch boilerplate for getting sorted
	 * flightlines.
	 * 
	 * @param source
	 *            feature source to read from
	 * @param filter
	 *            usually Filter.NONE to return all features.
	 * 
	 * @param useLineID
	 *            whether to sort by line idea, or by roll number/point number
	 * @return an array of features sorted by line ID.
	 * @throws NoSuchElementException
	 * @throws IOException
	 */
	public static Feature[] getSortedFlightlines( final FeatureSource source, Filter filter, final boolean useLineID ) throws NoSuchElementException, IOException {        	
        FeatureCollection fc = source.getFeatures(filter);		
		
		// Every matching feature is copied into memory so that Arrays.sort can order them.
		List<Feature> insanityBypass = new ArrayList<Feature>();
		FeatureIterator iterator = fc.features();
		int count = 0;
		while(iterator.hasNext()) {
		    Feature f = iterator.next();		    
			insanityBypass.add(f);
			count++;
		}
		iterator.close();
		// count equals the list size, so the given array is filled exactly.
		Feature[] features = insanityBypass.toArray(new Feature[count]);

        // sort em.          
        Arrays.sort(features, new Comparator<Feature>() {
            
            public int compare( Feature o1, Feature o2 ) {
                // Line ID mode casts to Integer, so every feature needs a non-null Integer
                // line_id. Ties fall through to the point number.
                if (useLineID) {
                    Integer lineID1 = (Integer) o1.getAttribute(Constants.ATTR_LINE_ID);
                    Integer lineID2 = (Integer) o2.getAttribute(Constants.ATTR_LINE_ID);
                    int result = lineID1.compareTo(lineID2);
                    if (result != 0) {
                        return result;
                    }
                } else {
                    // Roll mode compares numeric rolls as numbers, so "9" sorts before "10". Equal
                    // rolls fall through to the point-number tie-break.
                    String roll1 = (String) o1.getAttribute(Constants.ATTR_ROLL_NUMBER);
                    String roll2 = (String) o2.getAttribute(Constants.ATTR_ROLL_NUMBER);
                    
                    Integer i1 = null;
                    Integer i2 = null;
                   
                    // look for actual roll numbers that turn out to be numbers                
                    try {
                        i1 = Integer.parseInt(roll1);
                    } catch (NumberFormatException e) {
                        i1 = null; // the string to integer conversion failed, assume the string isn't a number
                    }

                    try {
                        i2 = Integer.parseInt(roll2);
                    } catch (NumberFormatException e) {
                        i2 = null; // the string to integer conversion failed, assume the string isn't a number
                    }

                    if (i1 == null && i2 == null) {                   
                        // both roll values must not have been integers, do a string compare
                        int result = roll1.compareTo(roll2);
                        if (result != 0) {
                            return result;
                        }
                    }
                    else if (i1 == null) {
                        // Any non-numeric roll sorts before every numeric one, so "A" comes before
                        // "3".
                        return -1;                   
                    } else if (i2 == null) {
                        return 1;                    
                    } else {
                        int result = i1.compareTo(i2);
                        if (result != 0) {
                            return result;
                        }
                    }
                }
                    
                
                // if we are here, roll numbers must have been the same
                // let's try the point number to further differentiate them
                String s1 = (String) o1.getAttribute(Constants.ATTR_POINT_NUMBER);
                String s2 = (String) o2.getAttribute(Constants.ATTR_POINT_NUMBER);
                
                Integer i1 = null;
                Integer i2 = null;
                // Matches any single non-digit character, so replaceAll keeps only the digits.
                String nonNumerical = "[^0-9]";      
                
                // look for actual point numbers that turn out to be numbers                
                try {
                    // A point number that does not parse directly is retried with its non-digits
                    // removed. '._0_1_2_3Unknown' becomes "0123" and sorts as 123. A value with no
                    // digits at all stays null.
                    i1 = Integer.parseInt(s1);
                } catch (NumberFormatException e) {
                    // this string could be something like '._0_1_2_3Unknown' 
                    s1 = s1.replaceAll(nonNumerical, "");
                    if(s1 != null && !"".equals(s1)) {
                        i1 = Integer.parseInt(s1);
                    }
                }

                try {
                    i2 = Integer.parseInt(s2);
                } catch (NumberFormatException e) {
                    // this string could be something like '._0_1_2_3Unknown' 
                    s2 = s2.replaceAll(nonNumerical, "");
                    if(s2 != null && !"".equals(s2)) {
                        i2 = Integer.parseInt(s2);
                    }
                }

                // i1 and i2 are null only when both stripped strings are empty, so this returns 0.
                // Any two digit-free point numbers compare as equal.
                if (i1 == null && i2 == null) {                   
                    // both boint number values must not have been integers, do a string compare
                    return s1.compareTo(s2);
                }
                else if (i1 == null) {
                    // This is an important edge case. Of pairs of strings and integers, 
                    // string should be considered smaller. Otherwise 000_1 (outlier?) 
                    // appears in the middle of a sequence of points.                    
                    return -1;
                } else if (i2 == null) {                   
                    // A point number with digits sorts after one without digits.
                    return 1;
                }
                // Numeric comparison, so "2" sorts before "10".
                return i1.compareTo(i2);                               
            }            
        });
	
		return features;
	}
	
	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static FlightlineEditorPlugin getDefault() {
		return plugin;
	}

	/**
	 * The first call only seeds the value at the highest existing line ID plus one, with no extra
	 * increment. Later calls add one to the stored value.
	 */
	public static void incrementLineID(ILayer layer) throws IOException {
		IBlackboard bb = layer.getBlackboard();
		if( ! bb.contains(Constants.CURRENT_LINE_ID) ) {
			FlightlineEditorPlugin.findFirstUnusedLineID(layer);
		} else {
			int v = bb.getInteger(Constants.CURRENT_LINE_ID);
			v++;

			bb.put(Constants.CURRENT_LINE_ID, v);
		}
	}
	
	/**
	 * Does nothing once the blackboard holds a line ID, so the layer is scanned at most once per
	 * blackboard.
	 */
	public static void findFirstUnusedLineID(ILayer layer) throws IOException {
		IBlackboard bb = layer.getBlackboard();
		if( ! bb.contains(Constants.CURRENT_LINE_ID) ) {

			// start one above the highest line ID currently in the layer
			int value = 0;
			FeatureSource source = layer.getResource(FeatureSource.class, new NullProgressMonitor());
			// Reads every feature in the layer to find the current maximum.
			FeatureIterator iter = source.getFeatures().features();
			while(iter.hasNext()) {
				Feature f = iter.next();
				Integer v = (Integer)f.getAttribute(Constants.ATTR_LINE_ID);
				// Null line IDs are skipped. IDs 3, 7 and 5 give 8. An empty layer, or one with
				// only IDs of zero or below, gives 1.
				if( v != null && v > value ) { 
					value = v;
				}
			}
			iter.close();
			value++;

			bb.putInteger(Constants.CURRENT_LINE_ID, value);
		}
	}
	
	/**
	 * Even a mere System.out.println() seems to chew up a ton of CPU in 
	 * performance critical parts of code.  Tests will often show 
	 * significantly slower performance when System.out.println are left in.
	 * 
	 * Use a wrapper instead and hack this method to not print. 
	 */
	public static void debug ( String message ) {
	    // Only the printing is skipped outside debug mode. The caller still builds the message
	    // string.
	    if( Platform.inDebugMode() ) {
	        System.out.println(message);
	    }
	}

    /**
     * If the given featureType meets *minimum* requirements for being a editable
     * point layer type. Currently it just checks that it has the required
     * Attributes based on names not datatypes.
     * 
     * @param schema
     * @return true if the given FeatureType appears to be a point layer of the
     *         type this plugin is expecting
     */
    public static boolean isPointSchema( FeatureType schema ) {
        // Only the names are checked. The sort and the CSV export still cast line_id to Integer,
        // the roll, point and overlay values to String, and the_geom to Point, so a schema with
        // these names but other types passes here and fails there.
        if (schema.getAttributeType(Constants.ATTR_LINE_ID) == null)
            return false;
        if (schema.getAttributeType(Constants.ATTR_GEOM) == null)
            return false;
        if (schema.getAttributeType(Constants.ATTR_INTERPOLATED) == null)
            return false;
        if (schema.getAttributeType(Constants.ATTR_OVERLAY) == null)
            return false;
        if (schema.getAttributeType(Constants.ATTR_POINT_NUMBER) == null)
            return false;
        if (schema.getAttributeType(Constants.ATTR_ROLL_NUMBER) == null)
            return false;
        
        return true;
    }

	
	/**
	 * Returns the single flightline service: an in-memory service whose store is a
	 * {@link net.jalvivia.flightline.editor.ui.internal.LineFakestore}, added once to the local catalog.
	 */
	public IService getFlightlineService() throws IOException {
		if( flightlineService == null ) {
			URL serviceID = new URL("http://localhost/flightline");
			MemoryServiceExtensionImpl memory = new MemoryServiceExtensionImpl(new FakestoreFactory());
			flightlineService = memory.createService(serviceID, Collections.<String, java.io.Serializable>singletonMap("scratch", serviceID));
			CatalogPlugin.getDefault().getLocalCatalog().add(flightlineService);
		}
		return flightlineService;
	}

	/**
	 * Searches the given map for the point layer, the first layer whose ID contains
	 * {@link #POINT_FILENAME_SUFFIX}. A warning is logged if there are more.
	 * @return the point layer, or null if the map is null or has none
	 */
	public static ILayer retrievePointLayer( Map map ) {
		ILayer pointLayer = null;
		if( map == null )
			return null;
		for( ILayer layer : map.getMapLayers() ) {
			if( layer.getID().toExternalForm().lastIndexOf(POINT_FILENAME_SUFFIX) > -1 ) {
				if( pointLayer == null ) {
					pointLayer = layer;
				} else {
					String msg = "Found two layers that end in "+POINT_FILENAME_SUFFIX+", but there should be only one. Using the first one, but this may be incorrect.";
					getDefault().getLog().log(new Status(IStatus.WARNING, PLUGIN_ID, 0, msg, null));
				}
			}
		}
		return pointLayer;
	}

	public Project getFlightlineProject() {
		// Looked up once in flightline.udig at the workspace location, then cached on this
		// instance.
		if( project == null ) {
			ProjectRegistry registry = ProjectPlugin.getPlugin().getProjectRegistry();    	
			String path = new File(Platform.getLocation().toString() + File.separatorChar + "flightline.udig").getAbsolutePath();
			project = registry.getProject(path); 
		}
		return project;
	}
	
	/**
	 * Helper method that from a string creates a new shapefile or returns a {@link IGeoResource} representing
	 * you new shapefile.
	 * 
	 * @param url shapefile url you provide
	 * @param typeName a name for the schema in the shapefile
	 * @return {@link IGeoResource} representing your new shaepfile
	 * @throws IOException 
	 * @throws SchemaException 
	 * @throws FactoryConfigurationError 
	 */
     public static IGeoResource getPointResource( URL url, String typeName ) throws IOException, FactoryConfigurationError, SchemaException {
	    // The store is built first so that it can create the schema when the file is missing. An
	    // existing file is used as is, without a check against the point schema.
	    IndexedShapefileDataStore newDS = new IndexedShapefileDataStore(url);

	    //  check if shp exists and if not then create it
	    File f = URLUtils.urlToFile(url);
	    if( !f.exists() ) {       
		
	        FeatureType pointFT = createPointFT(typeName);
	        newDS.createSchema(pointFT);
	    }

	    IServiceFactory factory = CatalogPlugin.getDefault().getServiceFactory();
	    List<IService> shpService = factory.acquire(url);
	    // Only the first acquired service is used. If none is acquired, an IOException is thrown.
	    if (!shpService.isEmpty() && shpService.get(0) != null) {
	        // add the service to the local catalog rather than wait for
	        // the   catalog to look it up when it needs it again
	        CatalogPlugin.getDefault().getLocalCatalog().add(shpService.get(0));
	        // Returns the first member as the point resource. An empty member list makes get(0)
	        // throw.
	        return shpService.get(0).members(null).get(0);
	    } else {
	    	throw new IOException("Unable to create new shapefile at "+url);
	    }
	}


	/**
	 * Creates a new shapefile 
	 * 
	 * @param shpurl  url to the location of the new shape
	 * @param typename  name for the schema in the new shape
	 */
	public static IGeoResource createNewShapefile( URL shpurl, String typename, IProgressMonitor monitor ) 
	    throws IOException, FactoryConfigurationError, SchemaException {
	    
	    return getPointResource(shpurl, typename);
	}
	
	 public static FeatureType createPointFT(String typename ) throws FactoryConfigurationError, SchemaException {
	        
	        CoordinateReferenceSystem crs;
            try {
                // New point layers always store their geometry in EPSG:4326 (WGS84).
                crs = CRS.decode("EPSG:4326");
            } catch (NoSuchAuthorityCodeException e) {
                throw (RuntimeException) new RuntimeException().initCause(e);
            }
	        // These names are literals and must stay equal to the Constants values that
	        // isPointSchema and the sort read.
	        GeometricAttributeType geom = (GeometricAttributeType) AttributeTypeFactory.newAttributeType(
	                "the_geom", Point.class, true, Integer.MAX_VALUE, null, crs);
	        AttributeType id = AttributeTypeFactory.newAttributeType("line_id", Integer.class);
	        AttributeType interpolated = AttributeTypeFactory.newAttributeType("intrpltd", Integer.class);
	        AttributeType roll = AttributeTypeFactory.newAttributeType("roll_no", String.class);
	        AttributeType overlay = AttributeTypeFactory.newAttributeType("overlay", String.class);
	        AttributeType photoNumber = AttributeTypeFactory.newAttributeType("pnt_no", String.class);
	        
	        // This array sets the attribute order of the new feature type, with the geometry last.
	        AttributeType[] attributes = new AttributeType[]{id, interpolated, roll, overlay, photoNumber, geom};
	        return FeatureTypeBuilder.newFeatureType(attributes, typename);
	    }

}
