package net.jalvivia.flightline.editor.ui.internal;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import net.jalvivia.flightline.editor.ui.FlightlineEditorPlugin;
import net.jalvivia.udig.catalog.IGeoResource;
import net.jalvivia.udig.project.ILayer;
import net.jalvivia.udig.project.IProjectElement;
import net.jalvivia.udig.project.internal.Layer;
import net.jalvivia.udig.project.internal.Map;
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
    /**
     * The point resource is the first layer whose resource resolves to a FeatureStore. If no layer
     * qualifies, the map is reported as invalid. The data store must also be a ShapefileDataStore
     * for the cast to succeed.
     */
    public static void loadUmap(String filename, IWorkbenchWindow window, IProgressMonitor monitor) throws IllegalArgumentException, IOException, FactoryConfigurationError, SchemaException {
        URL url;
        try {
            url = new File(filename).toURL();
        } catch (MalformedURLException e) {
            throw (RuntimeException) new RuntimeException().initCause(e);
        }
        IProjectElement elem = ApplicationGIS.loadProjectElement(url, FlightlineEditorPlugin.getDefault().getFlightlineProject());
        if (!(elem instanceof Map)) 
            throw new IOException(filename + " does not appear to be a valid FlightLine map.");
        
        Map map = (Map)elem;
        IGeoResource pointResource = null;
        for (Layer layer : map.getLayersInternal()) {
            IGeoResource result=layer.findGeoResource(FeatureStore.class);
            if (result!=null){
                pointResource=result;
                break;
            }
        }
        if (pointResource == null)
            throw new IOException(filename + " does not appear to be a valid FlightLine map.");
        

        ShapefileDataStore pointDS = pointResource.service(monitor).resolve(ShapefileDataStore.class, monitor);
        FeatureSource source = pointDS.getFeatureSource(); 
        
        // The point store is re-bound to this map's transaction before the layer is locked and the
        // map opened, as when a map is first created.
        setupTransaction(map, (FeatureStore) source, monitor);

        
        ILayer pointLayer = getLayer(map, pointResource);

        lockPointLayer(map, (Layer) pointLayer);
        
        openFlightlinePerspective(window);
        
        ApplicationGIS.openProjectElement(elem, true);
    }

	/**
	 * The perspective lookup happens on the calling thread; only setPerspective is sent to the
	 * display thread.
	 */
	public static void openFlightlinePerspective(final IWorkbenchWindow window) {
		/* now we set the active perpestive to that of flightline. Only do this if not already set */
		String current = window.getActivePage().getPerspective().getId();
		if (!FlightlinePerspective.ID.equals(current)) {
			final IPerspectiveDescriptor flPerspective = window.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(FlightlinePerspective.ID);
			PlatformGIS.syncInDisplayThread( new Runnable(){
                public void run() {
                    window.getActivePage().setPerspective(flPerspective);
                }});
		}
	}

	/**
	 * The layer is selected, its edit feature is cleared, and then it is locked, so editing stays
	 * on the point layer.
	 */
	public static void lockPointLayer(Map map, Layer pointLayer) {
		/* select the point layer and lock it */
		map.getEditManagerInternal().setSelectedLayer(pointLayer);
		map.getEditManagerInternal().setEditFeature(null, pointLayer);
		map.getEditManagerInternal().setEditLayerLocked(true);
	}


	public static void attachListener(FeatureSource source, ILayer lineLayer) {
		source.addFeatureListener(new FlightlineEditorPlugin.PointLayerRefreshListener(lineLayer));
	}


	/**
	 * Ensures that the FeatureStore for the points is using the Map-specific transaction.
	 * 
	 * @param map the map this data source is part of
	 * @param source the FeatureStore to set the transaction for
	 */
	public static void setupTransaction(Map map, FeatureStore source, IProgressMonitor monitor) throws IOException {
		// Sharing the map's transaction means edits to the points are committed or rolled back
		// together with the map's other edits.
		Transaction transaction=map.getEditManagerInternal().getTransaction();
		source.setTransaction(transaction);
	}


	/**
	 * Return the layer corresponding to a resource in a certain map.
	 * 
	 * @param map The map to find the resource map in.
	 * @param resource the resource the layer is built from
	 * 
	 * @return The ILayer, or null if none found.
	 */
	public static ILayer getLayer(Map map, IGeoResource resource){
		// Layers are matched by comparing the layer ID with the resource identifier. The first
		// match wins.
		for (Iterator iterator=map.getMapLayers().iterator(); iterator.hasNext();) {
			ILayer layer = (ILayer) iterator.next();
			if (layer.getID().equals(resource.getIdentifier())) {
				return layer;
			}
		}
		return null;
	}
}
