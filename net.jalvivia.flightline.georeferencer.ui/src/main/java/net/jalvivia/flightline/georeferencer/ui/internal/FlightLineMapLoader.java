package net.jalvivia.flightline.georeferencer.ui.internal;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;

import net.jalvivia.flightline.editor.ui.FlightlineEditorPlugin;
import net.jalvivia.flightline.editor.ui.internal.LineFakestore;
import net.jalvivia.flightline.georeferencer.ui.GeoReferencerPlugin;
import net.jalvivia.udig.catalog.IGeoResource;
import net.jalvivia.udig.project.ILayer;
import net.jalvivia.udig.project.IProjectElement;
import net.jalvivia.udig.project.IStyleBlackboard;
import net.jalvivia.udig.project.internal.Layer;
import net.jalvivia.udig.project.internal.Map;
import net.jalvivia.udig.project.internal.commands.AddLayersCommand;
import net.jalvivia.udig.project.ui.ApplicationGIS;
import net.jalvivia.udig.ui.PlatformGIS;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchWindow;
import org.geotools.data.FeatureSource;
import org.geotools.data.FeatureStore;
import org.geotools.data.Transaction;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.factory.FactoryConfigurationError;
import org.geotools.feature.SchemaException;

public class FlightLineMapLoader {

    public static void loadUmap( String filename, final IWorkbenchWindow window,
                                 IProgressMonitor monitor ) throws IllegalArgumentException, IOException,
                                 FactoryConfigurationError, SchemaException {

        URL url;
        try {
            url = new File(filename).toURL();
        } catch (MalformedURLException e) {
            // The checked exception is rethrown unchecked, keeping the cause.
            throw (RuntimeException) new RuntimeException().initCause(e);
        }
        final IProjectElement elem = ApplicationGIS.loadProjectElement(url, GeoReferencerPlugin
                .getDefault().getFlightlineProject());
        // Any element other than a Map, including null, is rejected as an IOException.
        if (!(elem instanceof Map))
            throw new IOException(filename + " does not appear to be a valid FlightLine map.");

        Map map = (Map) elem;

        // First we find the point shapefile
        IGeoResource pointResource = null;
        for( Layer layer : map.getLayersInternal() ) {
            IGeoResource result = layer.findGeoResource(FeatureStore.class);
            if (result != null) {
                pointResource = result;
                break;
            }
        }
        if (pointResource == null)
            throw new IOException(filename + " does not appear to be a valid FlightLine map.");

        // Only the first layer whose resource resolves to a FeatureStore is used, and its service
        // must resolve to a shapefile store.
        ShapefileDataStore pointDS = pointResource.service(monitor).resolve(
                ShapefileDataStore.class, monitor);
        FeatureSource source = pointDS.getFeatureSource();
        // Only the shapefile's first type name is used.
        String pointTypename = pointDS.getTypeNames()[0];
        // The line type name is the point resource's identifier, URL-encoded into a single token;
        // for example "file:/d/pts.shp" becomes "file%3A%2Fd%2Fpts.shp".
        String lineTypename = URLEncoder.encode(pointResource.getIdentifier()
                .toExternalForm(), "UTF-8");

        IGeoResource lineResource = GeoReferencerPlugin.getDefault().getLineResource(lineTypename,
                pointTypename, pointDS, monitor);

        // Now we can add the lines shapefile to the Map.
        addLinesToMap(map, lineResource);
        
        // Create the Transaction.
        setupTransaction(map, lineResource, lineTypename, (FeatureStore)source, monitor);

        // Find the point and line layers in the Map.
        ILayer lineLayer = getLayer(map, lineResource);
        ILayer pointLayer = getLayer(map, pointResource);

        // Attach our PointLayerRefreshListener.
        attachListener(source, lineLayer);

        // Setup the lines style.
        setupLineSLD(lineLayer);

        // Lock the Edit Layer.
        lockPointLayer(map, (Layer) pointLayer);

        // The perspective is switched before the map is opened in it.
        openFlightlinePerspective(window);

        ApplicationGIS.openProjectElement(elem, true);
    }

    /**
     * Switch the perspective to the Flightline one,
     * if we're not already in it.
     *
     * @param window The IWorkbenchWindow to change.
     */
    public static void openFlightlinePerspective( final IWorkbenchWindow window  ) {
        String curr = window.getActivePage().getPerspective().getId();
        if (!"net.jalvivia.flightline.editor.ui.internal.flightlinePerspective".equals(curr)) {
            final IPerspectiveDescriptor flPerspective = window.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(
                    "net.jalvivia.flightline.editor.ui.internal.flightlinePerspective");
            // The perspective change has to run on the display thread; this call waits until it
            // has run.
            PlatformGIS.syncInDisplayThread( new Runnable() {
                public void run(){
                    window.getActivePage().setPerspective(flPerspective);
                }
            });
        }        
    }

    /**
     * Informs the Map object about what layer we want to edit, and then
     * that we don't want to edit anything else.
     *
     * @param map
     * @param pointLayer
     */
    public static void lockPointLayer( Map map, Layer pointLayer  ) {
        map.getEditManagerInternal().setSelectedLayer(pointLayer);
        map.getEditManagerInternal().setEditFeature(null, pointLayer);
        // The lock comes after selecting the point layer and clearing the edit feature, so the
        // point layer stays the edit target.
        map.getEditManagerInternal().setEditLayerLocked(true);
    }

    /**
     * Apply the Line style.
     *
     * @param lineLayer
     */
    public static void setupLineSLD( ILayer lineLayer  ) {
        IStyleBlackboard bb = lineLayer.getStyleBlackboard();
        bb.put("net.jalvivia.udig.style.sld", GeoReferencerPlugin
                .getDefault().getLineSLD());
    }

    /**
     * Attaches our PointLayerRefreshListener, which will refresh
     * the line layer when the points change.
     *
     * @param source
     * @param lineLayer
     */
    public static void attachListener( FeatureSource source, ILayer lineLayer ) {
        // The listener sits on the point source, so every point change refreshes the line layer.
        source.addFeatureListener(new FlightlineEditorPlugin.PointLayerRefreshListener(
                lineLayer));
    }

    /**
     * Setup our Transaction to allow us to edit the line features.
     *
     * @param map
     * @param lineResource
     * @param lineTypename
     * @param source
     * @param monitor
     * @throws IOException
     */
    public static void setupTransaction( Map map, IGeoResource lineResource, 
            String lineTypename, FeatureStore source, IProgressMonitor monitor ) throws IOException {
        // The point store and the line fakestore share the map's edit transaction, so their edits
        // commit or roll back together.
        Transaction t = map.getEditManagerInternal().getTransaction();
        FeatureSource fs = lineResource.resolve(FeatureSource.class, monitor);
        // The line resource must be backed by a LineFakestore; any other store fails this cast.
        LineFakestore fakestore = (LineFakestore) fs.getDataStore();
        fakestore.setTransaction(lineTypename, t);

        source.setTransaction(t);        
    }

    /**
     * Gets the layer from a Map object that corresponds to an IGeoResource.
     * @param map
     * @param resource
     * @return the matching layer, or null if there is none
     */
    public static ILayer getLayer( Map map, IGeoResource resource ) {
        for( ILayer layer : map.getMapLayers() ) {
            // Layers are matched by comparing their ID with the resource identifier; the first
            // match wins.
            if (layer.getID().equals(resource.getIdentifier())) {
                return layer;
            }
        }
        return null;
    }

    /**
     * Add the line IGeoResource to the Map.
     *
     * @param map
     * @param lineResource
     */
    public static void addLinesToMap( Map map, IGeoResource lineResource ) {
        // Insert the line layer just below the last layer of the map
        int pos = map.getMapLayers().size() - 1;
        // With three layers the index is 2, so the line layer goes in before the last existing
        // layer.
        AddLayersCommand alCommand = new AddLayersCommand((Collection<IGeoResource>) Collections
                .singletonList(lineResource), pos);
        // The command runs synchronously, so the new layer is already in the map when this
        // returns; the layer lookups in loadUmap rely on that.
        map.sendCommandSync(alCommand);
    }
}
