/*
 * Exports one point layer to a CSV file as a workbench action. selectionChanged runs first and
 * scans the selection for layers with a point schema. It enables the action and stores the layer
 * only when exactly one is found. run then reads that stored layer and sorts its features by roll
 * and point number. It reprojects each point to EPSG:4326 and writes one line per feature in the
 * order roll, point number, overlay, x, y. An existing file at the chosen path is deleted first.
 */
package net.jalvivia.flightline.editor.ui.internal;

import com.vividsolutions.jts.geom.Point;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

import net.jalvivia.flightline.editor.ui.Constants;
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
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.geotools.data.FeatureSource;
import org.geotools.feature.Feature;
import org.geotools.filter.Filter;
import org.geotools.geometry.DirectPosition2D;
import org.geotools.referencing.CRS;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;
import org.opengis.spatialschema.geometry.MismatchedDimensionException;

/**
 * Allows the contents of a selected point layer to be exported to a new .csv
 * file.
 * <p>
 * Comma separated columns:
 * <ul>
 * <li>roll number
 * <li>photo number
 * <li>overlay
 * <li>x (WGS84)
 * <li>y (WGS84)
 * </ul>
 * 
 */
public class CSVExport implements IWorkbenchWindowActionDelegate {

	/**
	 * Set only by selectionChanged, and only when the selection holds exactly one point-schema
	 * layer; it is null in every other case, and run logs an error and stops when it is null.
	 */
	private Layer layer;

    private IWorkbenchWindow window;

    public void dispose() {

    }

    public void init( IWorkbenchWindow window ) {
        this.window = window;
    }

    public void run( IAction action ) {
	
	    if( this.layer == null ) {
	        String msg = "Layer is null. Try selecting a proper point layer?";
	        Status status = new Status(IStatus.ERROR, FlightlineEditorPlugin.PLUGIN_ID, 0, msg, null);
	        FlightlineEditorPlugin.getDefault().getLog().log(status);
	        return;
	    }
        
		// coordinates are written out in WGS84
    	CoordinateReferenceSystem crs = this.layer.getCRS();		    

    	// The transform maps from the layer's own CRS to EPSG:4326, so a layer already in
    	// EPSG:4326 gets an identity transform and its coordinates are written unchanged.
    	CoordinateReferenceSystem wgs84;
		try {
			wgs84 = CRS.decode( "EPSG:4326" );
		} catch (NoSuchAuthorityCodeException e1) {
		    throw (RuntimeException) new RuntimeException().initCause(e1);
		}
    	MathTransform transform;
		try {
			transform = CRS.findMathTransform(crs, wgs84);
		} catch (FactoryException e1) {
		    throw (RuntimeException) new RuntimeException().initCause(e1);
		}
	       
	    FeatureSource source;
		try {
			// The feature source is fetched before the file dialog opens, so a resource failure
			// throws before the user is asked for a file.
			source = this.layer.getResource(FeatureSource.class, new NullProgressMonitor());
		} catch (IOException e) {
		    throw (RuntimeException) new RuntimeException().initCause(e);
		}
	    String filename = this.promptForFile();
	    
	    // A null filename means the dialog was cancelled, so nothing is written or deleted.
	    if( filename == null ) {
	        return;
	    }
	    File file = new File(filename);
	    
	    // The old file is removed first. If the delete fails, an error is logged and the export
	    // stops before any writer is opened.
	    if( file.exists() ) {
	        if( ! file.delete() ) {
	            String msg = "Unable to overwrite file at " + filename + ". Check that you have the proper permission to write to this location.";
	            Status status = new Status(IStatus.ERROR, FlightlineEditorPlugin.PLUGIN_ID, 0, msg, null);
	            FlightlineEditorPlugin.getDefault().getLog().log(status);
	            return;
	        }
	    }
	
	    FileWriter writer = null;
	    try {
	        writer = new FileWriter(file);
			// Passing false sorts by roll number, not line ID. Numeric rolls compare as numbers,
			// so "9" comes before "10", and a non-numeric roll sorts before any numeric one. Ties
			// are broken by point number.
			Feature[] features = FlightlineEditorPlugin.getSortedFlightlines(source, Filter.NONE, false);
			
			for (int i = 0; i < features.length; i++) {
				Feature feature =  features[i];
	            // The geometry is cast to Point because isPointSchema in selectionChanged only
	            // checks attribute names, not geometry types.
	            Point p = ((Point)feature.getAttribute(Constants.ATTR_GEOM));
	            
	        	DirectPosition2D src = new DirectPosition2D( p.getX(), p.getY() );
	        	DirectPosition2D dest = new DirectPosition2D();		   
	        	try {
					// The transform writes into dest, so the x and y written below are in
					// EPSG:4326 and not in the layer's CRS.
					transform.transform(src, dest);
				} catch (MismatchedDimensionException e) {
				    throw (RuntimeException) new RuntimeException().initCause(e);
				} catch (TransformException e) {
				    throw (RuntimeException) new RuntimeException().initCause(e);
				}
				
				double x = dest.getX();
				double y = dest.getY();
					            					            
	            String overlay = (String) feature.getAttribute(Constants.ATTR_OVERLAY);
	            String roll = (String) feature.getAttribute(Constants.ATTR_ROLL_NUMBER);
	            String pointNumber = (String) feature.getAttribute(Constants.ATTR_POINT_NUMBER);
	            
	            // separate by commas
	            
	            if(overlay == null)
	                overlay = "";
	            // Null attributes become empty fields so each row keeps five columns. For example,
	            // roll "3", a null point number and overlay "A" give the row "3,,A,x,y".
	            if(roll == null)
	                roll = "";
	            if(pointNumber == null)
	                pointNumber = "";
	            // Fields are joined with plain commas and no quoting. Each row ends with the
	            // platform line separator.
	            writer.write(roll + "," + pointNumber + "," + overlay + "," + x + "," + y + System.getProperty("line.separator"));
		    }
			
	    } catch (IOException e) {
	        // I/O failures are rethrown unchecked. Rows written before the failure remain in the
	        // file.
	        throw (RuntimeException) new RuntimeException().initCause(e);
			
	    } finally {
	        // The finally block closes the writer on both success and failure. A failure during
	        // close is also rethrown unchecked.
	        if( writer != null ) {
	            try {
	                writer.close();
	            } catch (IOException e) {
					throw (RuntimeException) new RuntimeException().initCause(e);
	            }
	        }
	    }
	        
	}

    /**
     * Opens an SWT file dialog, prompting the user for the filename with which
     * to save the CSV.
     * <p>
     * The Eclipse Workbench shell is used as a parent for the File Dialog.
     * </p>
     * 
     * @return the name of the file the user has selected from the File Dialog;
     *         otherwise null if the user canceled.
     */
    private String promptForFile() {   
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

        FileDialog dialog = new FileDialog(shell, SWT.SAVE);

        String[] filterNames = new String[]{"Comma Separated Values (*.csv)","All files (*.*)"};
        String[] filterExts = new String[]{"*.csv", "*.*"};
        dialog.setFilterNames(filterNames);
        dialog.setFilterExtensions(filterExts);

        // Returns the chosen path, or null when the user cancels.
        return dialog.open();
    }

    public void selectionChanged( IAction action, ISelection selection ) {

        if( selection instanceof IStructuredSelection ) {
            IStructuredSelection s = (IStructuredSelection) selection;
            // found is shared across all selected objects. A second point layer, whether inside a
            // map or selected directly, disables the action and clears the stored layer.
            boolean found = false;
            for( Iterator iter = s.iterator(); iter.hasNext(); ) {
                Object obj = iter.next();
                if (obj instanceof IMap){
                    IMap map = (IMap) obj;
                    // For a selected map, every one of its layers is checked, so a map with two
                    // point layers disables the export.
                    for( ILayer layer : map.getMapLayers() ) {
                    	FeatureSource src;
            			try {
            				src = layer.getResource(FeatureSource.class, new NullProgressMonitor());
            			} catch (IOException e) {
            			    // An error while fetching a layer's resource is rethrown unchecked,
            			    // which ends the selection handling without updating the action state.
            			    throw (RuntimeException) new RuntimeException().initCause(e);
            			}
	
                        // A layer qualifies when its schema has all six point attribute names; the
                        // attribute types are not checked.
                        if( src != null && FlightlineEditorPlugin.isPointSchema(src.getSchema()) ) {
                    		if( found  ) {
                                action.setEnabled(false);                                
                                this.layer = null;
                                return;
                    		}
                    		found = true;
                    		// The layer is cast to the internal Layer class because the field has
                    		// that type.
                    		this.layer = (Layer) layer;	                                	
                        }
                    }
                }
                else if (obj instanceof  ILayer ) {
                    ILayer layer = (ILayer) obj;
                    FeatureSource src;
        			try {
        				src = layer.getResource(FeatureSource.class, new NullProgressMonitor());
        			} catch (IOException e) {
        			    throw (RuntimeException) new RuntimeException().initCause(e);
        			}
        			if( src != null && FlightlineEditorPlugin.isPointSchema(src.getSchema()) ) {
    		    		if( found  ) {
                            action.setEnabled(false);                                
                            this.layer = null;
                            return;
    		    		}
    		    		found = true;
    		    		this.layer = (Layer) layer;
                    }
                }
            }
            // Reached only when exactly one point layer was found.
            if( found ) {
                action.setEnabled(true);
                
        		assert( this.layer != null );
        		
            	return;
            }
        }
        // Reached when the selection is not structured or holds no point layer; the action is
        // disabled and the stored layer is cleared.
        action.setEnabled(false);
        this.layer = null;
        return;
    }
}
