package net.jalvivia.flightline.georeferencer.ui;

import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.jalvivia.flightline.editor.ui.FlightlineEditorPlugin;
import net.jalvivia.flightline.editor.ui.internal.LineFakestore;
import net.jalvivia.flightline.georeferencer.ui.internal.FlightLineMapLoader;
import net.jalvivia.udig.catalog.CatalogPlugin;
import net.jalvivia.udig.catalog.IGeoResource;
import net.jalvivia.udig.catalog.IResolve;
import net.jalvivia.udig.catalog.IService;
import net.jalvivia.udig.catalog.IServiceFactory;
import net.jalvivia.udig.catalog.URLUtils;
import net.jalvivia.udig.catalog.memory.ActiveMemoryDataStore;
import net.jalvivia.udig.project.ILayer;
import net.jalvivia.udig.project.IProjectElement;
import net.jalvivia.udig.project.internal.Layer;
import net.jalvivia.udig.project.internal.Map;
import net.jalvivia.udig.project.internal.Project;
import net.jalvivia.udig.project.internal.commands.CreateMapCommand;
import net.jalvivia.udig.project.internal.impl.ProjectRegistryImpl;
import net.jalvivia.udig.project.ui.ApplicationGIS;
import net.jalvivia.udig.ui.PlatformGIS;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.geotools.data.DataStore;
import org.geotools.data.FeatureSource;
import org.geotools.data.FeatureStore;
import org.geotools.data.shapefile.indexed.IndexedShapefileDataStore;
import org.geotools.factory.FactoryConfigurationError;
import org.geotools.feature.AttributeType;
import org.geotools.feature.AttributeTypeFactory;
import org.geotools.feature.FeatureType;
import org.geotools.feature.FeatureTypeBuilder;
import org.geotools.feature.SchemaException;
import org.geotools.feature.type.GeometricAttributeType;
import org.geotools.filter.AttributeExpression;
import org.geotools.filter.CompareFilter;
import org.geotools.filter.Expression;
import org.geotools.filter.FilterFactory;
import org.geotools.filter.FilterFactoryFinder;
import org.geotools.filter.IllegalFilterException;
import org.geotools.filter.LiteralExpression;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.referencing.CRS;
import org.geotools.styling.FeatureTypeStyle;
import org.geotools.styling.Graphic;
import org.geotools.styling.LineSymbolizer;
import org.geotools.styling.Mark;
import org.geotools.styling.PointSymbolizer;
import org.geotools.styling.Rule;
import org.geotools.styling.Stroke;
import org.geotools.styling.Style;
import org.geotools.styling.StyleBuilder;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class GeoReferencerPlugin extends AbstractUIPlugin {
	/** The shared instance. */
	private static GeoReferencerPlugin plugin;

    /** The plug-in ID (provided for convenience) */
    public static final String PLUGIN_ID = "net.jalvivia.flightline.georeferencer.ui";
	
	/** The current FlightLine map project */
	private Project flightlineProject;
	
	/** The line store */
	private LineFakestore lineFakestore;
	
	/**
	 * The constructor.
	 */
	public GeoReferencerPlugin() {
		// getDefault returns null before construction and after stop.
		super();
		plugin = this;
	}

	/**
	 * This method is called upon plug-in activation
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception {
		// Cached references are cleared so a restarted plugin resolves them again.
		plugin = null;
        flightlineProject = null;
        lineFakestore = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static GeoReferencerPlugin getDefault() {
		return plugin;
	}

    /**
     * Returns the FlightLine map project.
     */
    public Project getFlightlineProject() {
        // Created lazily from "flightline.udig" in the workspace root and cached until stop.
        if (flightlineProject == null) {
            ProjectRegistryImpl pr = (ProjectRegistryImpl) ProjectRegistryImpl.getProjectRegistry();
            String path = new File(Platform.getLocation().toString() + File.separatorChar
                    + "flightline.udig").getAbsolutePath();
            flightlineProject = pr.getProject(path);
            // The display name is set only when the project is first looked up.
            flightlineProject.setName("FlightLine Maps");
        }
        return flightlineProject;
    }
    
    /**
     * Returns a georeferenced datastore to copy lines into
     * 
     * @param monitor
     * @throws IOException
     */
    private LineFakestore getLineDatastore(IProgressMonitor monitor) throws IOException {
        if (lineFakestore == null) {
            // Resolved once and cached. The cast assumes the editor's flightline service resolves
            // to a LineFakestore.
            lineFakestore = (LineFakestore) FlightlineEditorPlugin.getDefault().getFlightlineService().resolve(ActiveMemoryDataStore.class,
                    monitor);
        }
        return lineFakestore;
    }

	/**
	 * Creates or updates the schema of the given feature type in the flightline editor's
	 * datastore and looks up the matching resource.
	 * 
	 * @param ft
	 * @param monitor
	 * @return the resource for the feature type, or null if none is found
	 * @throws IOException
	 */
	public IGeoResource createResource(FeatureType ft, IProgressMonitor monitor)
			throws IOException {
		LineFakestore ds = getLineDatastore(monitor);

        // create/update an existing datastore
		List<String> typeList = Arrays.asList(ds.getTypeNames());
        // Updating an existing type instead of creating it again lets repeated calls with the same
        // type name succeed.
        if (typeList.contains(ft.getTypeName()))
            ds.updateSchema(ft.getTypeName(), ft);
        else
            ds.createSchema(ft);

        // determine the new resource
		IGeoResource resource = null;
		for( IResolve r : FlightlineEditorPlugin.getDefault().getFlightlineService().members(monitor) ) {
			if( r instanceof IGeoResource){
				IGeoResource igr = (IGeoResource)r;
				FeatureType resourceFT = igr.resolve(FeatureType.class, monitor);
				// The first member whose type name matches wins. If none matches, null is
				// returned.
				if (resourceFT.getTypeName().equals(ft.getTypeName())) {
					resource = igr;
					break;
				}
			}
		}

        return resource;
	}
	
    /**
     * Creates a point FeatureType with the given typename that we can bind to a
     * layer.
     * 
     * @param typename
     * @throws FactoryConfigurationError
     * @throws SchemaException 
     */
    private FeatureType createPointFT(String typename) throws FactoryConfigurationError, SchemaException {
        CoordinateReferenceSystem crs;
        try {
            crs = CRS.decode("EPSG:4326");
        } catch (NoSuchAuthorityCodeException e) {
            // The checked exception is rethrown unchecked with the original as its cause.
            throw (RuntimeException) new RuntimeException().initCause(e);
        }
        GeometricAttributeType theGeom = (GeometricAttributeType) AttributeTypeFactory
                .newAttributeType("the_geom", Point.class, true, Integer.MAX_VALUE, null, crs);
        AttributeType lineID = AttributeTypeFactory.newAttributeType("line_id", Integer.class);
        // Point column names stay within the 10-character field name limit of shapefile DBF files,
        // hence "intrpltd" and "pnt_no".
        AttributeType interpolated = AttributeTypeFactory.newAttributeType("intrpltd", Integer.class);
        AttributeType roll = AttributeTypeFactory.newAttributeType("roll_no", String.class);
        AttributeType overlay = AttributeTypeFactory.newAttributeType("overlay", String.class);
        AttributeType photoNumber = AttributeTypeFactory.newAttributeType("pnt_no", String.class);
        // Here the_geom comes last, while the line type puts it first.
        final AttributeType[] attributes = new AttributeType[] { lineID, interpolated, roll, overlay,
                photoNumber, theGeom };
        return FeatureTypeBuilder.newFeatureType(attributes, typename);
    }
    
	/**
	 * Finds the line resource with the given identifier, creating it if it does not exist.
	 * 
	 * @param identifier
	 * @param pointTypename
	 * @param pointDS
	 * @param monitor
	 * @throws IOException
	 * @throws SchemaException 
	 * @throws FactoryConfigurationError 
	 */
	public IGeoResource getLineResource(String identifier, String pointTypename, DataStore pointDS, IProgressMonitor monitor) 
	throws IOException, FactoryConfigurationError, SchemaException {
		// find line resource
		List<? extends IGeoResource> resources = FlightlineEditorPlugin.getDefault()
					.getFlightlineService().members(monitor);
		for( IGeoResource r : resources ){
			// Only the reference part of each member identifier is compared with the given
			// identifier.
			if( r.getIdentifier().getRef().equals( identifier )){
				return r; // found resource!
			}
		}

        // Reached only when no existing member matched, so the schema is created at most once per
        // identifier.
        FeatureType ft = createLineFT(identifier);
        // create schema but not shapefile
        getLineDatastore(monitor).createSchema(ft);
        // Runs after createSchema, on the same store instance that now holds the line type.
        this.getLineDatastore(monitor).newPointType(ft, pointTypename, pointDS);

		
        // the old resource has been reloaded, find it again
        resources = FlightlineEditorPlugin.getDefault().getFlightlineService().members(monitor);
        // The expected identifier is the service identifier, then "#", then the line identifier.
        // It is rebuilt because the member list is fetched again after the schema change.
        URL url = new URL(FlightlineEditorPlugin.getDefault().getFlightlineService().getIdentifier().toExternalForm()+"#"+identifier);
        for( IGeoResource igr : resources ){
            if( igr.getIdentifier().equals(url)) return igr;
        }
		throw new IOException("Unable to create proper GeoResource for url: " + identifier);
	}

	/**
	 * Creates a shapefile for pointResource only if one does not exist
	 * 
	 * @param url
	 * @param pointTypename
	 * @return pointResource
	 * @throws IOException
	 * @throws SchemaException 
	 * @throws FactoryConfigurationError 
	 */
	public IGeoResource getPointResource(URL url, String pointTypename) throws IOException, FactoryConfigurationError, SchemaException {
        // determine if shapefile exists
		IndexedShapefileDataStore newDS = new IndexedShapefileDataStore(url);
		// The schema is written only when the .shp file is missing, so existing point data is
		// kept.
		if (!URLUtils.urlToFile(url).exists()) {
			// create new shapefile destination
            FeatureType pointFT = createPointFT(pointTypename);
			newDS.createSchema(pointFT);
		}

		// load the service and add it to the local catalog
		IServiceFactory serviceFactory = CatalogPlugin.getDefault().getServiceFactory();
		// Only the first acquired service is used. An empty list or a null first entry ends in
		// IOException.
		List<IService> shpService = serviceFactory.acquire( url );
		if( shpService.isEmpty() || shpService.get(0)==null) throw new IOException("Unable to create new shapefile at "+url);
		IService fileService = shpService.get(0);
		CatalogPlugin.getDefault().getLocalCatalog().add(fileService);
		// Assumes the shapefile service exposes at least one resource and returns the first.
		return shpService.get(0).members(null).get(0);
	}
	
    /**
     * Constructes the FeatureType for line data
     * 
     * @param typenamePrefix the typename prefix
     * @throws FactoryConfigurationError
     * @throws SchemaException 
     */
    private FeatureType createLineFT( String typenamePrefix) throws FactoryConfigurationError, SchemaException {
		CoordinateReferenceSystem crs;
	    try{
	    	crs=CRS.decode("EPSG:4326");
	    } catch( NoSuchAuthorityCodeException e){
	    	throw (RuntimeException) new RuntimeException().initCause(e);
	    }
        AttributeType lineID = AttributeTypeFactory.newAttributeType("line_id", Integer.class);
        GeometricAttributeType theGeom = (GeometricAttributeType) AttributeTypeFactory
                .newAttributeType("the_geom", LineString.class, true, Integer.MAX_VALUE, null, crs);
        AttributeType colour = AttributeTypeFactory.newAttributeType("colour", String.class);
        final AttributeType[] lineAttributes = new AttributeType[] { theGeom, lineID, colour };
        return FeatureTypeBuilder.newFeatureType(lineAttributes, typenamePrefix);
    }

    /**
     * Returns a style for the points.
     * 
     * @param pointTypename
     */
    public Style getPointSLD(String pointTypename) {
    	Color landscape = new Color (66,131,231);
    	Color interpolated =  new Color(223,21,61);
    	Color selected = Color.BLACK;
    	
        FilterFactory ff = FilterFactoryFinder.createFilterFactory();
        CompareFilter c;
        try {
            // equality comparison filter
            c = ff.createCompareFilter(CompareFilter.COMPARE_EQUALS);
        } catch (IllegalFilterException e) {
            throw (RuntimeException) new RuntimeException().initCause(e);
        }
        // The filter compares the intrpltd attribute with the literal 1.
        AttributeExpression attExp = ff.createAttributeExpression("intrpltd");
    	LiteralExpression lie = ff.createLiteralExpression(1);
        try {
			c.addLeftValue(attExp);
			c.addRightValue(lie);
		} catch (IllegalFilterException e) {
			throw (RuntimeException) new RuntimeException().initCause(e);
		}
	
		c.not();
        StyleBuilder sb = new StyleBuilder();
    	PointSymbolizer symbTrue = sb.createPointSymbolizer();
    	symbTrue.setGeometryPropertyName("the_geom");
    	// Square mark filled with the interpolated colour, with a black border 1 pixel wide.
    	Mark m = sb.createMark("square",interpolated, selected, 1);
    	Graphic g = sb.createGraphic(null, m, null);
    	symbTrue.setGraphic(g);
    	Rule r1 = sb.createRule(symbTrue);
    	r1.setFilter( c );
    	
    	PointSymbolizer symbFalse = sb.createPointSymbolizer();
    	symbFalse.setGeometryPropertyName("the_geom");
    	m = sb.createMark("square", landscape, selected, 1);
    	g = sb.createGraphic(null, m, null);
    	symbFalse.setGraphic(g);
    	Rule r2 = sb.createRule(symbFalse);
    	// The else rule draws every feature that the first rule's filter does not match, in the
    	// landscape colour.
    	r2.setIsElseFilter(true);
    	
        // The style applies only to features of the given point type name.
        FeatureTypeStyle fts = sb.createFeatureTypeStyle(pointTypename, new Rule[] { r1, r2 });
        final Style style = sb.createStyle();
        style.setFeatureTypeStyles(new FeatureTypeStyle[] { fts });
        return style;
    }

    /**
     * Acquires a TIFF IGeoResource from the given URL.
     * 
     * @param url
     * @throws IOException
     */
    public IGeoResource getTiffResource(URL url) throws IOException {
        IServiceFactory serviceFactory = CatalogPlugin.getDefault().getServiceFactory();
        final List<IService> services = serviceFactory.acquire(url);
        if (services.isEmpty())
            throw new IOException("Unable to acquire TIFF layer at " + url);

        // use the first service found
        Iterator<IService> itr = services.iterator();
        if (itr.hasNext()) {
            IService serv = itr.next();
            return serv.members(null).get(0);
        } else {
            throw new IOException("No services found for TIFF layer.");
        }
    }

    /**
     * Creates a style for the terrain lines.
     * 
     * @return a new line SLD style
     */
    public Style getLineSLD() {
        StyleBuilder sb = new StyleBuilder();
        LineSymbolizer symb = sb.createLineSymbolizer();
        symb.setGeometryPropertyName("the_geom");
        Expression expColor;
        try{
        	// Line colour is read per feature from the "colour" attribute. Width is fixed at 2.
        	expColor = sb.attributeExpression("colour");
        }catch( IllegalFilterException e){
        	 throw (RuntimeException) new RuntimeException().initCause(e);
        }
        Expression expWidth = sb.literalExpression(2);
        Stroke stroke = sb.createStroke(expColor, expWidth);
        symb.setStroke(stroke);
        return sb.createStyle(symb);
    }

    /**
     * Initializes the flightlineproject, adds the requested map, and opens the map.
     * 
     * @param window
     * @param input
     * @param monitor
     * @throws FactoryConfigurationError
     * @throws SchemaException
     */
    public void createAndOpenFlightlineMap(IWorkbenchWindow window, IEditorInput input,
            IProgressMonitor monitor) throws IOException, FactoryConfigurationError, SchemaException {
        // A null monitor is replaced so the calls below need no null checks.
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        
        try {
            // Ten worked(10) steps below add up to the 100 units declared here.
            monitor.beginTask("Creating FlightLine Map", 100);
            monitor.worked(10);
            
            // close current editor if open
            PlatformGIS.syncInDisplayThread(new Runnable(){
                public void run() {               
                    // Run through syncInDisplayThread because workbench pages may only be touched
                    // on the UI thread. The true flag asks to save a dirty editor before closing
                    // it.
                    final IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                                .getActivePage().getActiveEditor();
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                                .getActivePage().closeEditor(editor, true);
                }});
    
            // The editor input must adapt to both the map name and the raster URL.
            String mapName = input.getAdapter(String.class);
            
            URL url = input.getAdapter(URL.class);
            URL baseurl = null;
            // Only the last dot in the whole URL is cut, so "file:/data/run1.tif" gives the base
            // "file:/data/run1". With no dot the URL is used unchanged.
            int i = url.toExternalForm().lastIndexOf('.');
            if (i < 0) {
                // no extension for filename
                try {
                    baseurl = new URL(url.toExternalForm());
                } catch (MalformedURLException e) {
                    throw (RuntimeException) new RuntimeException().initCause(e);
                }
            } else {
                try {
                    baseurl = new URL(url.toExternalForm().substring(0, i));
                } catch (MalformedURLException e) {
                    throw (RuntimeException) new RuntimeException().initCause(e);
                }
            }
            
            
            final Project flProject = GeoReferencerPlugin.getDefault().getFlightlineProject();

            // check if raster layer is found
            IGeoResource tiffResource = getTiffResource(url);
            // Raster bounds are read before any layer exists and reused later for both layers.
            ReferencedEnvelope bounds = tiffResource.getInfo(monitor).getBounds();
            monitor.worked(10);
            
            // check if valid point resource in terms of shapefile
            String pointTypename = mapName + "_points";
            // Built from the base URL, e.g. "file:/data/run1" becomes
            // "file:/data/run1_points.shp". The type name is the map name plus "_points".
            URL shpurl = new URL(baseurl.toExternalForm() + "_points" + ".shp");
            final IGeoResource pointResource = GeoReferencerPlugin.getDefault().getPointResource(shpurl, pointTypename);
            DataStore pointDS = pointResource.service(monitor).resolve(DataStore.class,
                    monitor);

            monitor.worked(10);

            // find or create the line resource
            URL lineurl = baseurl;
            // The line identifier is the base URL text, e.g. "file:/data/run1". It is matched
            // against resource refs in getLineResource.
            final IGeoResource lineResource = getLineResource(lineurl.toExternalForm(), pointTypename,
                    pointDS, monitor);
            
            // check if we have a writable datastore
            FeatureSource source = pointDS.getFeatureSource(pointTypename);
            // Checked after the line resource exists. The cast to FeatureStore further down relies
            // on this check.
            if (!(source instanceof FeatureStore)) {
                throw new IOException(
                        "Newly created point datastore is not writable. Cannot continue.");
            }
            monitor.worked(10);
            
            // we know we have our workspace and our layers, so find map
            Map map = null;
            // A map with the same name in the project is reused, and only the line resource is
            // added to it.
            for( IProjectElement pe : flProject.getElementsInternal() ){
                if( pe.getName().equals(mapName) && pe instanceof Map ){
                        map = (Map)pe;
                        break;
                }
            }
            
            // or create a new map for us to load into
            if( map != null ){
                FlightLineMapLoader.addLinesToMap(map, lineResource);
            }else{
                List<IGeoResource> resources = new ArrayList<IGeoResource>();
                resources.add(tiffResource);
                resources.add(lineResource);
                resources.add(pointResource);
                // A new map gets the raster, line and point resources together.
                CreateMapCommand createMap = new CreateMapCommand(mapName,
                        resources, flProject);
                // sendSync waits for the command, so the created map can be read right after.
                flProject.sendSync(createMap);
                map = createMap.getCreatedMap();
            }
            
            monitor.worked(10);
            
            // find the line and point layers
            ILayer lineLayer = FlightLineMapLoader.getLayer(map, lineResource);
            ILayer pointLayer = FlightLineMapLoader.getLayer(map, pointResource);
            
            // set the bounds so the "zoom to layer" is active
            ((Layer)lineLayer).setBounds(bounds);
            ((Layer)pointLayer).setBounds(bounds);
            monitor.worked(10);
            
            // make the linelayer transactable
            FlightLineMapLoader.setupTransaction(map, lineResource, lineurl.toExternalForm(), (FeatureStore) source, monitor);
            FlightLineMapLoader.attachListener(source, lineLayer);
            monitor.worked(10);
           
            // setup line layer with style
            FlightLineMapLoader.setupLineSLD(lineLayer);
            
            // lock the point layer
            FlightLineMapLoader.lockPointLayer(map, (Layer)pointLayer);
            
            // open the map
            ApplicationGIS.openMap(map, true);
            monitor.worked(10);
    
            // zoom to layer
            ReferencedEnvelope env = tiffResource.getInfo(monitor).getBounds();
            CoordinateReferenceSystem crs = tiffResource.getInfo(monitor).getCRS();            
            // The viewport CRS is set before zooming so the raster envelope is read in the
            // raster's own CRS.
            map.getViewportModelInternal().setCRS( crs );
            map.getViewportModelInternal().zoomToBox(env);
            
            monitor.worked(10);
            
            // open the FlightLine perspective
            FlightLineMapLoader.openFlightlinePerspective(window);
            monitor.worked(10);
        } finally {
            // The monitor is finished even if any step above throws.
            monitor.done();
        }
    }
   
}
