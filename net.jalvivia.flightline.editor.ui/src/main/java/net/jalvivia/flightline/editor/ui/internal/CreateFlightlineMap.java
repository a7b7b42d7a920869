/*
 * Workbench action that, once the active editor is an ImageReferenceEditor, runs a background job
 * that closes that editor and builds a map from its input. The map holds three layers: the raster,
 * a line map graphic and a new point shapefile named after the image. The map is made in the
 * flightline project. The point layer gets the raster bounds, its store is bound to the map's edit
 * transaction, and it is selected and locked. The map is then opened and zoomed to the raster, and
 * the flightline perspective is shown. The window field is set by init and read by run and
 * selectionChanged, and each of the ten steps reports 10 of 100 progress units.
 */
package net.jalvivia.flightline.editor.ui.internal;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.jalvivia.flightline.editor.ui.FlightlineEditorPlugin;
import net.jalvivia.flightline.georeferencer.ui.internal.ImageReferenceEditor;
import net.jalvivia.udig.catalog.CatalogPlugin;
import net.jalvivia.udig.catalog.IGeoResource;
import net.jalvivia.udig.catalog.IResolve;
import net.jalvivia.udig.catalog.IService;
import net.jalvivia.udig.catalog.IServiceFactory;
import net.jalvivia.udig.mapgraphic.internal.MapGraphicService;
import net.jalvivia.udig.project.ILayer;
import net.jalvivia.udig.project.internal.Layer;
import net.jalvivia.udig.project.internal.Map;
import net.jalvivia.udig.project.internal.Project;
import net.jalvivia.udig.project.internal.commands.CreateMapCommand;
import net.jalvivia.udig.project.ui.ApplicationGIS;
import net.jalvivia.udig.ui.PlatformGIS;
import net.jalvivia.udig.ui.ProgressManager;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.geotools.data.FeatureSource;
import org.geotools.data.FeatureStore;
import org.geotools.factory.FactoryConfigurationError;
import org.geotools.feature.SchemaException;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * This action creates a flightline map based on the image open in the active
 * image reference editor.
 * <p>
 * The layer should be a GeoTIF.
 */
public class CreateFlightlineMap implements IWorkbenchWindowActionDelegate {
	
	/**
	 * Set by init; stays null until then, which selectionChanged checks for before using it.
	 */
	private IWorkbenchWindow window;
	
	public void dispose() {
		// no op
	}

	public void init( IWorkbenchWindow window ) {
		this.window = window;
	}

	public void run(IAction action) {
        // The active editor's input is read when the job starts, not when the action is clicked.
        Job job=new Job("Creating FlightLine Map"){

            protected IStatus run( IProgressMonitor monitor ) {
                IEditorInput input = CreateFlightlineMap.this.window.getActivePage().getActiveEditor().getEditorInput();
                try {
                    CreateFlightlineMap.this.createAndOpenFlightlineMap(CreateFlightlineMap.this.window, input, monitor);
                } catch (Exception e) {
                    String msg="Unable to create FlightLine map.";
                    // Any failure is returned as an error status under the plug-in id, so the job
                    // framework reports it and nothing is thrown out of the job.
                    return new Status(
                            Status.ERROR,
                            "net.jalvivia.flightline.editor.ui", 0,
                            msg, e);
                }
                return Status.OK_STATUS;
            }};
        // Marks the job as user-initiated so the workbench shows its progress to the user.
        job.setUser(true);
        job.schedule(); 
	}

	public void selectionChanged(IAction action, ISelection selection) {
	    /*
         * Allow the action only if the active editor is an image reference editor.
		 */
		if(window != null && window.getActivePage() != null && 
				window.getActivePage().getActiveEditor() != null ) {
			IEditorPart editor = window.getActivePage().getActiveEditor();
			// The action is enabled only for an image reference editor; a missing window, page or
			// editor falls through and disables it.
			if( editor instanceof ImageReferenceEditor){
				action.setEnabled(true);
				return;
			}			
		}
		
		action.setEnabled(false);
	}

	public void createAndOpenFlightlineMap(final IWorkbenchWindow window, 
	        final IEditorInput input, IProgressMonitor monitor) 
	        throws IOException, FactoryConfigurationError, SchemaException {
		// A null monitor is allowed and replaced so that every later progress call is valid.
		if( monitor==null ) monitor = new NullProgressMonitor();

		try {
		    monitor.beginTask("Creating FlightLine Map", 100);
		    monitor.worked(10);
		    
		    /* first let's close the image editor. */
	        PlatformGIS.syncInDisplayThread(new Runnable(){
	            // Editor operations must run on the display thread, and the sync call makes the
	            // close finish before the map is built; the input was captured earlier, so it
	            // stays usable.
	            public void run(){
        		    IEditorPart editor =
        		        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
        			if(editor instanceof ImageReferenceEditor){
                        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                        // Passing true saves the editor contents if needed before it closes.
                        page.closeEditor(editor, true);				
        			}
	            }
	        });
			
			// The name adapted from the input serves as the map name and as the prefix of the
			// point type name.
			final String mapName = input.getAdapter(String.class);

			/* get the url of the image from the editor input */
			final URL url = input.getAdapter(URL.class);
			
			/* strip the extension to get the base url for the new files */
			URL u = null;
			int index = url.toExternalForm().lastIndexOf('.');

			if (index < 0)
				try {
					// With no dot, the base is the URL unchanged.
					u = new URL(url.toExternalForm());
				}
				catch (MalformedURLException e2) {
					// The checked URL error is rethrown unchecked, with the original as cause.
					throw (RuntimeException) new RuntimeException().initCause(e2);
				}
			else
				try { 
					u = new URL(url.toExternalForm().substring(0, index));
				}
				catch (MalformedURLException e2) {
					throw (RuntimeException) new RuntimeException().initCause(e2);    				
				}
			
			Project flProject = FlightlineEditorPlugin.getDefault().getFlightlineProject();
			
			/* grab the raster resource and its bounds */
			final IGeoResource tiffResource = getTiffResource(url);
			// These raster bounds are later given to the point layer, which starts empty.
			final ReferencedEnvelope bounds = tiffResource.getInfo(monitor).getBounds();
			
			monitor.worked(10);
			
			final String pointTypename = mapName + "-points";
			final URL shpurl = new URL(u.toExternalForm() + "-points" + ".shp");
			
			IGeoResource pointResource = FlightlineEditorPlugin.createNewShapefile(shpurl, pointTypename, monitor);
			monitor.worked(10);
			
			IGeoResource linesResource = getLineMapgraphic();
			
			FeatureSource source = pointResource.resolve(FeatureSource.class, monitor);
			// The point layer must be editable, and the same source is cast to FeatureStore when
			// its transaction is set below.
			if (!(source instanceof FeatureStore)) 
				throw new IOException("Newly created point datastore is not writable. Cannot continue.");
			
			monitor.worked(10);
			
			// The list order tiff, lines, points is the order handed to CreateMapCommand.
			List<IGeoResource> resources = new ArrayList<IGeoResource>();
			resources.add(tiffResource);
			resources.add(linesResource);
			resources.add(pointResource);
			
			CreateMapCommand createMap = new CreateMapCommand(mapName, resources, flProject);
			// Sent synchronously so that getCreatedMap on the next line returns the finished map.
			flProject.sendSync(createMap);

			final Map map = createMap.getCreatedMap();

			monitor.worked(10);

			// Found by matching a layer ID to the point resource identifier; the cast to Layer is
			// needed for setBounds.
			ILayer pointLayer = FlightLineMapLoader.getLayer(map, pointResource);
			((Layer) pointLayer).setBounds(bounds);
	
			monitor.worked(10);
			// Binds the point store to the map's edit transaction so new points go through the
			// map's edit manager.
			FlightLineMapLoader.setupTransaction(map, (FeatureStore) source, monitor);
			
			monitor.worked(10);

			// Selects the point layer, clears the edit feature and locks editing to that layer.
			FlightLineMapLoader.lockPointLayer(map, (Layer) pointLayer);
			
			ApplicationGIS.openMap(map, true);

			monitor.worked(10);
			
            // The viewport CRS and zoom are set after the map is opened, using the raster's info.
            ReferencedEnvelope env = tiffResource.getInfo(monitor).getBounds();
            CoordinateReferenceSystem crs = tiffResource.getInfo(monitor).getCRS();
            map.getViewportModelInternal().setCRS(crs);
            map.getViewportModelInternal().zoomToBox(env);
            
    		monitor.worked(10);
            FlightLineMapLoader.openFlightlinePerspective(window);
			monitor.worked(10);
		}
		finally {
			// Runs on success and on any exception, so the monitor is always finished.
			monitor.done();
		}
	}

	/**
	 * Looks up the line map graphic by the map graphic service URL with its fragment, first in the
	 * local catalog, where the first match wins. If that finds nothing, a service is acquired from
	 * the service factory and its members are scanned for one whose identifier fragment equals
	 * that of the URL. Returns null if neither step finds it.
	 */
	private IGeoResource getLineMapgraphic() throws IOException {
		/* try to find the line mapgraphic */
		IGeoResource linesResource = null;
		URL lineUrl = new URL( MapGraphicService.SERVICE_URL, "#net.jalvivia.flightline.editor.ui.lineMapgraphic");
		List<IResolve> matches = CatalogPlugin.getDefault().getLocalCatalog()
		    .find(lineUrl, ProgressManager.instance().get() );
		if (!matches.isEmpty()) {
			linesResource = (IGeoResource) matches.get(0);
			return linesResource;
		}
		
		if (linesResource == null) {
			/* finally, load lines mapgraphic from extension */
			List<IService> results = CatalogPlugin.getDefault().getServiceFactory().acquire(lineUrl);
			Iterator iterator = results.get(0).members(new NullProgressMonitor()).iterator();
			while(iterator.hasNext()) {
				IGeoResource resource = (IGeoResource) iterator.next();
				if (resource.getIdentifier().getRef().equals(lineUrl.getRef())) {
					linesResource = resource;
					return linesResource;
				}
			}
		}
		return null;
	}


	/**
	 * Returns the first member of the first service the service factory acquires for the URL, and
	 * throws IOException when no service is found.
	 */
	public IGeoResource getTiffResource(URL url) throws IOException {
		// acquire the services for the file from the service factory
		IServiceFactory factory = CatalogPlugin.getDefault().getServiceFactory();
		List<IService> services = factory.acquire(url);
		// the service factory couldn't find the file, darn.
		if (services.isEmpty())
			throw new IOException("Unable to acquire TIFF layer at "+url);
		Iterator iterator = services.iterator();
		if (iterator.hasNext()) {
			IService service = (IService) iterator.next();
			
			return service.members(null).get(0);
		}
		else {
			throw new IOException("No services found for TIFF layer.");
		}
		
	}

}
