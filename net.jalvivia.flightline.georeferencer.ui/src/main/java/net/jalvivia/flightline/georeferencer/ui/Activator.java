/*
 * Builds, opens and reloads flightline maps, each pairing a point shapefile with a line layer
 * derived from it, often over a georeferenced raster. The activator lazily creates and caches
 * three shared objects: a project file in the workspace, an in-memory catalog service registered
 * under a fixed URL, and the LineFakestore that service resolves to, all cleared again in stop.
 * createAndOpenFlightlineMap and loadUmap assemble a map from these resources and share the map's
 * edit transaction with the point and line stores. They then make point edits refresh the line
 * layer, style the line layer, lock the point layer for editing and switch to the flightline
 * perspective.
 */
package net.jalvivia.flightline.georeferencer.ui;

import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.jalvivia.flightline.editor.ui.FlightlineEditorPlugin;
import net.jalvivia.flightline.editor.ui.internal.FakestoreFactory;
import net.jalvivia.flightline.editor.ui.internal.LineFakestore;
import net.jalvivia.udig.catalog.CatalogPlugin;
import net.jalvivia.udig.catalog.ICatalog;
import net.jalvivia.udig.catalog.IGeoResource;
import net.jalvivia.udig.catalog.IResolve;
import net.jalvivia.udig.catalog.IService;
import net.jalvivia.udig.catalog.IServiceFactory;
import net.jalvivia.udig.catalog.URLUtils;
import net.jalvivia.udig.catalog.memory.ActiveMemoryDataStore;
import net.jalvivia.udig.catalog.memory.MemoryServiceExtensionImpl;
import net.jalvivia.udig.project.ILayer;
import net.jalvivia.udig.project.IProjectElement;
import net.jalvivia.udig.project.IStyleBlackboard;
import net.jalvivia.udig.project.internal.Layer;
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
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.geotools.data.DataStore;
import org.geotools.data.FeatureSource;
import org.geotools.data.FeatureStore;
import org.geotools.data.Transaction;
import org.geotools.data.shapefile.ShapefileDataStore;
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

public class Activator extends AbstractUIPlugin {

    // The plug-in ID
    public static final String PLUGIN_ID = "net.jalvivia.flightline.georeferencer.ui";

    /**
     * Fixed identifier of the in-memory flightline service; getFlightlineService uses it both as
     * the service URL and as the value of the "scratch" parameter.
     */
    private static final URL SERVICE_ID;
    
    static{
        URL url;
        try {
            // Identifier of the in-memory flightline service
            url = new URL("http://localhost/flightline");
        } catch (MalformedURLException e) {
            // Assigning in both branches lets the final static field be set exactly once, after
            // the try, with null if the URL could not be built.
            url = null;
            e.printStackTrace();
        }
        SERVICE_ID = url;
    }
    // The shared instance
    private static Activator plugin;
    /**
     * Lazily filled by getFlightlineProject and cleared in stop.
     */
    private Project flightlineProject;
    /**
     * Lazily filled by getFlightlineService; getLineResource and createResource search its
     * members.
     */
    private IService flightlineService;
    /**
     * Lazily resolved from the flightline service by getLineDatastore.
     */
    private LineFakestore lineFakestore;

    /**
     * The constructor
     */
    public Activator() {
        // The platform creates the activator; keeping the instance here is what getDefault
        // returns.
        plugin = this;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    public void start( BundleContext context ) throws Exception {
        super.start(context);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    public void stop( BundleContext context ) throws Exception {
        // Dropping the cached project, service and store means a restarted bundle rebuilds them
        // through the lazy getters instead of reusing the old instances.
        plugin = null;
        flightlineProject = null;
        flightlineService = null;
        lineFakestore = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance
     *
     * @return the shared instance
     */
    public static Activator getDefault() {
        // Null before the constructor runs and after stop.
        return plugin;
    }

    /**
     * Returns the cached project or, on first call, asks the project registry for the project
     * backed by flightline.udig in the workspace root and renames it "FlightLine Maps".
     */
    public Project getFlightlineProject() {

        if (flightlineProject == null) {

            ProjectRegistryImpl reg = (ProjectRegistryImpl) ProjectRegistryImpl.getProjectRegistry();
            // For example, a workspace at /ws gives /ws/flightline.udig, which is then made
            // absolute.
            String fileName = Platform.getLocation().toString() + File.separatorChar
                    + "flightline.udig";
            fileName = (new File(fileName)).getAbsolutePath();
            flightlineProject = reg.getProject(fileName);
            flightlineProject.setName("FlightLine Maps");
        }
        return flightlineProject;
    }

    /**
     * Returns the single flightline service.
     * <p>
     * The service is actually an instance of a 
     * {@link net.jalvivia.udig.catalog.memory.MemoryServiceImpl}, which
     * uses a single default {@link ActiveMemoryDataStore} to hold all its
     * resources.
     * </p>
     * 
     * @return Flightline service
     */
    public IService getFlightlineService() {

        // Created only once; the FakestoreFactory means that resolving the service's data store
        // yields the store built by that factory, and adding the service to the local catalog lets
        // map layers find its resources.
        if (flightlineService == null) {

            // retrieve the "local" or otherwise active catalog
            ICatalog catalog = CatalogPlugin.getDefault().getLocalCatalog();

            // configure a MemoryService with our own Factory
            MemoryServiceExtensionImpl memory = new MemoryServiceExtensionImpl(
                    new FakestoreFactory());

            // create the service!
            Map<String, Serializable> params = new HashMap<String, Serializable>();
            // The same fixed URL serves as the service identifier and as the parameter passed to
            // createService.
            params.put("scratch", SERVICE_ID);
            flightlineService = memory.createService(SERVICE_ID, params);

            // add it to the catalog
            catalog.add(flightlineService);
        }
        return flightlineService;
    }
    
    /**
     * Returns the LineFakestore backing the flightlineService
     * @param monitor Used to block, may be {@code null}
     * @return the LineFakestore
     * @throws IOException
     */
    private LineFakestore getLineDatastore(IProgressMonitor monitor) throws IOException {
        // The cast relies on the service's ActiveMemoryDataStore being a LineFakestore; once
        // resolved it is cached and the monitor is not used again.
        if (lineFakestore == null) {
            lineFakestore = (LineFakestore) getFlightlineService().resolve(ActiveMemoryDataStore.class, monitor);
        }
        return lineFakestore;
    }

    /**
     * Creates or updates the schema for the given {@link FeatureType} in the
     * line datastore and returns the matching {@link IGeoResource} of the
     * flightline service, or {@code null} if none is found.
     */
    public IGeoResource createResource( FeatureType flightlineFT, IProgressMonitor monitor )
            throws IOException {

        // Resolving the store first also creates the flightline service if it does not exist yet.
        LineFakestore ds = getLineDatastore(monitor);

        // create the schema
        if( Arrays.asList(ds.getTypeNames()).contains(flightlineFT.getTypeName()) ) {
            // A type name already in the store has its schema replaced rather than a duplicate
            // created.
            ds.updateSchema(flightlineFT.getTypeName(), flightlineFT);
        } else {
            ds.createSchema(flightlineFT);
        }

        // find the resource for the new flightline type
        IGeoResource res = null;

        // Scans the service members, skipping any that are not IGeoResources, and keeps the first
        // whose FeatureType name equals the requested name; if none matches, null is returned.
        for( IResolve resolve : getFlightlineService().members(monitor) ) {
            if (!(resolve instanceof IGeoResource))
                continue;
            IGeoResource r = (IGeoResource) resolve;
            FeatureType ft = r.resolve(FeatureType.class, monitor);
            if (ft.getTypeName().equals(flightlineFT.getTypeName())) {
                res = r;
                break;
            }
        }
        return res;
    }

    /**
     * Point schema for the shapefile: line id, interpolation flag, roll, overlay and point number,
     * with the point geometry last. The "intrpltd" attribute is the one getPointSLD filters on.
     */
    private FeatureType createPointFT( String typename ) throws FactoryConfigurationError,
            SchemaException {
        CoordinateReferenceSystem wgs84 = null;
        try {
            wgs84 = CRS.decode("EPSG:4326");
        } catch (NoSuchAuthorityCodeException e) {
            // The checked lookup failure is wrapped in an unchecked exception so callers need not
            // declare it.
            throw (RuntimeException) new RuntimeException().initCause(e);
        }

        GeometricAttributeType geom = (GeometricAttributeType) AttributeTypeFactory
                .newAttributeType("the_geom", Point.class, true, Integer.MAX_VALUE, null, wgs84);
        AttributeType id = AttributeTypeFactory.newAttributeType("line_id", Integer.class);
        AttributeType interpolated = AttributeTypeFactory.newAttributeType("intrpltd", Integer.class);
        AttributeType roll = AttributeTypeFactory.newAttributeType("roll_no", String.class);
        AttributeType overlay = AttributeTypeFactory.newAttributeType("overlay", String.class);
        AttributeType photoNumber = AttributeTypeFactory.newAttributeType("pnt_no", String.class);

        AttributeType[] attributes = new AttributeType[] {id, interpolated, roll, overlay, photoNumber, geom};
        return FeatureTypeBuilder.newFeatureType(attributes, typename);
    }

    /**
     * Returns the flightline service member whose URL reference equals the identifier; when there
     * is none, it creates the line type and its backing point type, then looks the new resource
     * up. An IOException is thrown if the new resource still cannot be found.
     */
    public IGeoResource getLineResource( String identifier, String pointTypename,
            DataStore pointDS, IProgressMonitor monitor ) throws IOException,
            FactoryConfigurationError, SchemaException {

        List<? extends IGeoResource> resources;
        resources = getFlightlineService().members(monitor);
        for( IGeoResource resource : resources ) {
            if (resource.getIdentifier().getRef().equals(identifier))
                return resource;
        }

        // No match! We need to create the line feature type and source now
        FeatureType lineFeature = createLineFT(identifier);
        // Both calls to getLineDatastore return the same cached store.
        this.getLineDatastore(monitor).createSchema(lineFeature);

        // This will create the backing point type as well.
        this.getLineDatastore(monitor).newPointType(lineFeature, pointTypename, pointDS);

        // retrieve our newly created GeoResource
        resources = getFlightlineService().members(monitor);
        URL lineResID = new URL(getFlightlineService().getIdentifier().toExternalForm() + "#"
                + identifier);
        for( IGeoResource resource : resources ) {
            if (resource.getIdentifier().equals(lineResID))
                return resource;
        }

        throw new IOException("Unable to create proper GeoResource for url: " + identifier);
    }

    /**
     * Creates the point schema only when the shapefile does not yet exist, so an existing file
     * keeps its own schema. It then acquires services for the URL, registers the first in the
     * local catalog and returns that service's first member.
     */
    public IGeoResource getPointResource( URL shpurl, String typeName ) throws IOException,
            FactoryConfigurationError, SchemaException {

        IndexedShapefileDataStore newDS = new IndexedShapefileDataStore(shpurl);
        File file = URLUtils.urlToFile(shpurl);
        if (!file.exists()) {
            FeatureType pointType = createPointFT(typeName);
            newDS.createSchema(pointType);
        }

        IServiceFactory sf = CatalogPlugin.getDefault().getServiceFactory();
        List<IService> shpService;
        shpService = sf.acquire(shpurl);
        // An empty service list or a null first entry ends in an IOException before anything is
        // added to the catalog.
        if (shpService.isEmpty() || shpService.get(0) == null) {
            throw new IOException("Unable to create new shapefile at " + shpurl);
        }
        CatalogPlugin.getDefault().getLocalCatalog().add(shpService.get(0));

        return shpService.get(0).members(null).get(0);
    }

    /**
     * Line schema with the line-string geometry first, then the line id and a "colour" attribute,
     * which getLineSLD reads as the stroke colour.
     */
    private FeatureType createLineFT( String typenamePrefix ) throws FactoryConfigurationError,
            SchemaException {

        CoordinateReferenceSystem wgs84 = null;
        try {
            wgs84 = CRS.decode("EPSG:4326");
        } catch (NoSuchAuthorityCodeException e) {
            // Same wrapping as createPointFT: a failed CRS lookup becomes an unchecked exception.
            throw (RuntimeException) new RuntimeException().initCause(e);
        }
        AttributeType id = AttributeTypeFactory.newAttributeType("line_id", Integer.class);
        GeometricAttributeType geom = (GeometricAttributeType) AttributeTypeFactory
                .newAttributeType("the_geom", LineString.class, true, Integer.MAX_VALUE, null,
                        wgs84);
        AttributeType colour = AttributeTypeFactory.newAttributeType("colour", String.class);

        AttributeType[] types = new AttributeType[] {geom, id, colour};
        return FeatureTypeBuilder.newFeatureType(types, typenamePrefix);
    }

    /**
     * Expects the map to hold at least one layer whose resource resolves to a FeatureStore and
     * whose service resolves to a ShapefileDataStore; the first such layer and the first type name
     * are taken as the point data. A map without such a layer is reported as not valid.
     */
    public void loadUmap( String filename, IProgressMonitor monitor )
            throws IllegalArgumentException, IOException, FactoryConfigurationError, SchemaException {
        File file;
        URL url;
        try {
            file = new File(filename);
            // File.toURL turns the map file path into the URL the project loader expects.
            url = file.toURL();
        } catch (MalformedURLException e1) {
            throw (RuntimeException) new RuntimeException().initCause(e1);
        }

        // The element is loaded into the flightline project; anything that is not a map is
        // rejected with an IOException.
        IProjectElement elem = ApplicationGIS.loadProjectElement(url, getFlightlineProject());
        if (!(elem instanceof net.jalvivia.udig.project.internal.Map)) {
            throw new IOException(filename + " does not appear to be a valid FlightLine map.");
        }
        net.jalvivia.udig.project.internal.Map map = (net.jalvivia.udig.project.internal.Map) elem;

        IGeoResource pointResource = null;
        // The first layer whose resource resolves to a FeatureStore is taken as the point layer;
        // later matches are ignored.
        for( Layer layer : map.getLayersInternal() ) {
            IGeoResource result = layer.findGeoResource(FeatureStore.class);
            if (result != null) {
                pointResource = result;
                break;
            }
        }
        if (pointResource == null) {
            throw new IOException(filename + " does not appear to be a valid FlightLine map.");
        }
        // The point data store is reached through the resource's service, and its first type name
        // is used as the point type.
        ShapefileDataStore pointDS = pointResource.service(monitor).resolve(
                ShapefileDataStore.class, monitor);
        FeatureSource source = pointDS.getFeatureSource();
        String pointTypename = pointDS.getTypeNames()[0];
        // The line type name is the URL-encoded point resource identifier; for example,
        // file:/a/b.shp#b becomes file%3A%2Fa%2Fb.shp%23b. The same string keys setTransaction on
        // the line store below, so both must stay in step.
        String lineTypename = URLEncoder.encode(pointResource.getIdentifier()
                .toExternalForm(), "UTF-8");

        // Load our line resource, updating shapefile store as required
        IGeoResource lineResource = getDefault().getLineResource(lineTypename, pointTypename,
                pointDS, monitor);
        // The line layer is inserted at an index one less than the current layer count; the map is
        // known to hold at least the point layer here.
        ApplicationGIS.addLayersToMap(map, Collections.singletonList(lineResource), map
                .getMapLayers().size() - 1);
        // Point and line edits both run in the map's edit transaction, since the line store and
        // the point source are both given it.
        Transaction t = map.getEditManagerInternal().getTransaction();

        FeatureSource fs = lineResource.resolve(FeatureSource.class, monitor);
        LineFakestore fakestore = (LineFakestore) fs.getDataStore();
        // The line store is given the transaction for this one type name.
        fakestore.setTransaction(lineTypename, t);

        ILayer lineLayer = null;
        ILayer pointLayer = null;
        // Layers are matched by ID against both resource identifiers, and the loop stops as soon
        // as both are found.
        for( ILayer layer : map.getMapLayers() ) {
            if (layer.getID().equals(lineResource.getIdentifier()))
                lineLayer = layer;
            if (layer.getID().equals(pointResource.getIdentifier()))
                pointLayer = layer;
            if (pointLayer != null && lineLayer != null)
                break;
        }

        ((FeatureStore) source).setTransaction(t);
        // Each change to the point features triggers the listener, which is bound to the line
        // layer.
        source.addFeatureListener(new FlightlineEditorPlugin.PointLayerRefreshListener(lineLayer));

        IStyleBlackboard bb = lineLayer.getStyleBlackboard();
        // The line style is stored on the layer's style blackboard under the SLD key.
        bb.put("net.jalvivia.udig.style.sld", getLineSLD());

        // With no feature selected, the point layer is made the edit layer and then locked as the
        // edit target.
        map.getEditManagerInternal().setEditFeature(
                null, (Layer) pointLayer);
        map.getEditManagerInternal()
                .setEditLayerLocked(true);

        // Change perspective
        PlatformGIS.syncInDisplayThread(new Runnable() {

            // Workbench pages and perspectives are touched inside a Runnable that
            // syncInDisplayThread runs on the display thread, and the caller waits for it to
            // finish.
            public void run() {
                String currentId = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                        .getActivePage().getPerspective().getId();
                // Leaves the perspective alone when the flightline perspective is already active.
                if (!"net.jalvivia.flightline.editor.ui.internal.flightlinePerspective".equals(currentId)) {

                    IPerspectiveDescriptor flPerspective = PlatformUI
                            .getWorkbench()
                            .getActiveWorkbenchWindow()
                            .getWorkbench()
                            .getPerspectiveRegistry()
                            .findPerspectiveWithId(
                                    "net.jalvivia.flightline.editor.ui.internal.flightlinePerspective");
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                            .setPerspective(flPerspective);
                }
            }
        });

        // Show map!
        ApplicationGIS.openProjectElement(elem, true);
    }
    
    /**
     * Builds a two-rule point style for the given type name. Features whose "intrpltd" attribute
     * is compared with 1 by the filter get the first fill colour, and the else rule draws every
     * feature no other rule matched in the second colour.
     */
    public Style getPointSLD(String pointTypename){
        
        // Fill colours are given as RGB components from 0 to 255.
        Color targetFillColour = new Color(223, 21, 61); // interpolated points
        Color otherFillColour = new Color(66, 131, 231); // other points
        Color borderColour = Color.BLACK;
        
        FilterFactory ff = FilterFactoryFinder.createFilterFactory();
        CompareFilter filter;
        try {
            filter = ff.createCompareFilter(CompareFilter.COMPARE_EQUALS);
        } catch (IllegalFilterException e1) {
            throw (RuntimeException) new RuntimeException().initCause(e1);
        }
        AttributeExpression leftExp = ff.createAttributeExpression("intrpltd");

        // The literal 1 is compared with the integer "intrpltd" attribute from createPointFT.
        LiteralExpression rightExp = ff.createLiteralExpression(1);
        try {
            filter.addLeftValue(leftExp);
            filter.addRightValue(rightExp);
        } catch (IllegalFilterException e) {
            throw (RuntimeException) new RuntimeException().initCause(e);
        }
        
        filter.not();

        StyleBuilder sb = new StyleBuilder();
        
        // Rule1: interpolated points
        PointSymbolizer symb = sb.createPointSymbolizer();
        symb.setGeometryPropertyName("the_geom");

        // Square marks with a black border one unit wide.
        Mark mark = sb.createMark("square", targetFillColour, borderColour, 1.0);
        Graphic g = sb.createGraphic(null, mark, null);
        symb.setGraphic(g);

        // Filter for interpolation status    
        Rule r1 = sb.createRule(symb);
        // The first rule draws only the features that pass the interpolation filter.
        r1.setFilter(filter);
        
        // Rule2: all other points
        PointSymbolizer symbol2 = sb.createPointSymbolizer();
        symbol2.setGeometryPropertyName("the_geom");
        mark = sb.createMark("square", otherFillColour, borderColour, 1.0);
        g = sb.createGraphic(null, mark, null);
        symbol2.setGraphic(g);
        Rule r2 = sb.createRule(symbol2);
        // As the else rule, this applies only to features no other rule in the style matched.
        r2.setIsElseFilter(true);
        
        // The feature type style applies only to features of pointTypename, so a wrong name leaves
        // the points unstyled.
        FeatureTypeStyle fts = sb.createFeatureTypeStyle(pointTypename, new Rule[]{r1, r2});
        Style st = sb.createStyle();
        st.setFeatureTypeStyles(new FeatureTypeStyle[]{fts});
        
        return st;
    }

    /**
     * Acquires catalog services for the raster URL and returns the first member of the first
     * service, failing with an IOException if no service is found.
     */
    public IGeoResource getTiffResource( URL url ) throws IOException {

        IServiceFactory catalog = CatalogPlugin.getDefault().getServiceFactory();
        List<IService> services = catalog.acquire(url);

        IService tiffLayer = null;
        if (services.isEmpty())
            throw new IOException("Unable to acquire TIFF layer at " + url);

        // The loop stops after its first element, so only the first service is ever used.
        for( Iterator i = services.iterator(); i.hasNext(); ) {
            tiffLayer = (IService) i.next();
            break;
        }
        if (tiffLayer == null)
            throw new IOException("No services found for TIFF layer.");

        return tiffLayer.members(null).get(0);
    }

    /**
     * Single line symbolizer whose stroke colour is read from each feature's "colour" attribute,
     * with a constant width of 2.
     */
    public Style getLineSLD() {
        StyleBuilder sb = new StyleBuilder();
        LineSymbolizer symb = sb.createLineSymbolizer();
        symb.setGeometryPropertyName("the_geom");

        Expression colour;
        try {
            colour = sb.attributeExpression("colour");
        } catch (IllegalFilterException e) {
            throw (RuntimeException) new RuntimeException().initCause(e);
        }
        Expression width = sb.literalExpression(2);
        Stroke stroke = sb.createStroke(colour, width);
        symb.setStroke(stroke);

        return sb.createStyle(symb);
    }

    /**
     * Ten steps of 10 units each fill the 100-unit task. A missing monitor is replaced by a null
     * monitor so the worked and done calls below need no null checks.
     */
    public void createAndOpenFlightlineMap( final IWorkbenchWindow window, IEditorInput input,
            IProgressMonitor monitor ) throws IOException, FactoryConfigurationError, SchemaException {

        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        try {
            monitor.beginTask("Creating FlightLine Map", 100);
            monitor.worked(10);

            // The active editor is closed on the display thread with saving requested before the
            // map is built.
            PlatformGIS.syncInDisplayThread(new Runnable() {

                public void run() {

                    IEditorPart current = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                            .getActivePage().getActiveEditor();
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                            .closeEditor(current, true);
                }

            });
            // The editor input must adapt to the map name and to the raster URL.
            String mapName = input.getAdapter(String.class);
            URL url = input.getAdapter(URL.class);
            URL baseurl = null;
            // The text after the last '.' is stripped to form the base URL; for example,
            // file:/d/img.tif gives file:/d/img, and a URL with no '.' is kept whole.
            int i = url.toExternalForm().lastIndexOf('.');
            if( i < 0 ){
                try {
                    baseurl = new URL(url.toExternalForm());
                } catch (MalformedURLException e) {
                    throw (RuntimeException) new RuntimeException().initCause(e);
                }
            }else{
                try {
                    baseurl = new URL(url.toExternalForm().substring(0, i));
                } catch (MalformedURLException e) {
                    throw (RuntimeException) new RuntimeException().initCause(e);
                }
            }

            // Fetching the project here creates it if this is the first use in this session.
            Project flProject = Activator.getDefault().getFlightlineProject();
            IGeoResource tiffResource = getTiffResource(url);
            
            // The raster's bounds are later set on both the line and point layers.
            ReferencedEnvelope bounds = tiffResource.getInfo(monitor).getBounds();
            
            monitor.worked(10);
            String pointTypename = mapName + "_points";
            
            // Base file:/d/img gives the shapefile file:/d/img_points.shp, with the point type
            // named after the map plus "_points".
            URL shpurl = new URL(baseurl.toExternalForm() + "_points" + ".shp");
            IGeoResource pointResource = getDefault().getPointResource(shpurl, pointTypename);

            DataStore pointDS = pointResource.service(monitor).resolve(DataStore.class,
                    monitor);

            monitor.worked(10);
            URL lineurl = baseurl;
            
            // The base URL text is the line resource identifier and is used again as the
            // transaction key for the line store.
            IGeoResource lineResource = getLineResource(lineurl.toExternalForm(), pointTypename,
                    pointDS, monitor);
            
            FeatureSource source = pointDS.getFeatureSource(pointTypename);
            // The point source must be writable because it is later cast to FeatureStore to take
            // the map transaction.
            if (!(source instanceof FeatureStore)) {
                throw new IOException(
                        "Newly created point datastore is not writable. Cannot continue.");
            }

            // Either load existing map, or create new one
            monitor.worked(10);
            net.jalvivia.udig.project.internal.Map map = null;
            // An existing map in the project with the same name is reused; only a name match that
            // is also a map counts.
            for( IProjectElement el : flProject.getElementsInternal() ) {

                if (el.getName().equals(mapName)
                        && el instanceof net.jalvivia.udig.project.internal.Map) {
                    map = (net.jalvivia.udig.project.internal.Map) el;
                    break;
                }
            }

            // A new map is created synchronously from the raster, line and point resources in that
            // order, then found again in the project by name.
            if (map == null) {
                List<IGeoResource> resources = new ArrayList<IGeoResource>();
                resources.add(tiffResource);
                resources.add(lineResource);
                resources.add(pointResource);

                CreateMapCommand createMap = new CreateMapCommand(mapName, resources, flProject);
                flProject.sendSync(createMap);

                for( IProjectElement el : flProject.getElements() ) {
                    if (el instanceof net.jalvivia.udig.project.internal.Map
                            && ((net.jalvivia.udig.project.internal.Map) el).getName().equals(mapName)) {
                        map = (net.jalvivia.udig.project.internal.Map) el;
                        break;
                    }
                }
            } else {
                // A reused map only gets the line layer added, one position below the current
                // layer count.
                ApplicationGIS.addLayersToMap(map, Collections.singletonList(lineResource), map
                        .getMapLayers().size() - 1);
            }
            monitor.worked(10);

            // Same layer lookup as in loadUmap: the first layers whose IDs equal the line and
            // point resource identifiers.
            Transaction t = map.getEditManagerInternal().getTransaction();
            ILayer lineLayer = null;
            ILayer pointLayer = null;
            for( ILayer layer : map.getMapLayers() ) {
                if (layer.getID().equals(lineResource.getIdentifier()))
                    lineLayer = layer;
                if (layer.getID().equals(pointResource.getIdentifier()))
                    pointLayer = layer;
                if (pointLayer != null && lineLayer != null)
                    break;
            }
            ((Layer)lineLayer).setBounds(bounds);
            ((Layer)pointLayer).setBounds(bounds);

            monitor.worked(10);

            // Share the map's transaction with the line and point stores
            FeatureSource fs = lineResource.resolve(FeatureSource.class, monitor);
            LineFakestore fakestore = (LineFakestore) fs.getDataStore();
            // The map's transaction is registered with the line store under the base URL text used
            // to create the line resource.
            fakestore.setTransaction(lineurl.toExternalForm(), t);

            ((FeatureStore) source).setTransaction(t);

            // Set point "edits" to update line layer
            source.addFeatureListener(new FlightlineEditorPlugin.PointLayerRefreshListener(lineLayer));
            monitor.worked(10);

            // Default styling for the line layer
            IStyleBlackboard bb = lineLayer.getStyleBlackboard();
            // The line layer gets the same default style as in loadUmap.
            bb.put("net.jalvivia.udig.style.sld", getLineSLD());

            ApplicationGIS.openMap(map, true);
            monitor.worked(10);

            // Centre map on image
            ReferencedEnvelope env = tiffResource.getInfo(monitor).getBounds();
            // The viewport takes the raster's CRS before zooming, so the raster envelope is
            // applied in that CRS.
            CoordinateReferenceSystem crs = tiffResource.getInfo(monitor).getCRS();
            map.getViewportModelInternal().setCRS(crs);
            map.getViewportModelInternal().zoomToBox(env);

            // Set pointLayer to "edit" status
            map.getEditManagerInternal()
                    .setEditFeature(null, (Layer) pointLayer);
            // As in loadUmap, the point layer becomes the locked edit layer with no feature
            // selected.
            map.getEditManagerInternal()
                    .setEditLayerLocked(true);

            // Change perspective if not already correct one
            monitor.worked(10);
            // This uses the window passed in, not the workbench's active window.
            String currentId = window.getActivePage().getPerspective().getId();
            if (!"net.jalvivia.flightline.editor.ui.internal.flightlinePerspective".equals(currentId)) {

                final IPerspectiveDescriptor flPerspective = window.getWorkbench()
                        .getPerspectiveRegistry().findPerspectiveWithId(
                                "net.jalvivia.flightline.editor.ui.internal.flightlinePerspective");

                // Only the perspective change runs on the display thread; its descriptor is looked
                // up beforehand.
                PlatformGIS.syncInDisplayThread(new Runnable() {

                    public void run() {
                        window.getActivePage().setPerspective(flPerspective);
                    }
                });
            }

            monitor.worked(10);
            
        } finally {
            // The monitor is marked done in the finally block, so this also happens when an
            // exception ends the work early.
            monitor.done();
        }
    }

}
