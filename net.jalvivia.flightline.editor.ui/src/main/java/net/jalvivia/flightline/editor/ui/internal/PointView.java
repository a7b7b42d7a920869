/*
 * Shows the point feature being edited in a map editor as text fields and writes edits back to
 * that editor's edit layer. A part listener tracks the active map editor, and activate/deactivate
 * move the edit-manager and edit-layer listeners onto it. The edit-manager listener switches to a
 * new point feature after saving pending changes, and the layer listener reloads the shown feature
 * when the layer reports it changed. Modify listeners compare the fields with the feature to keep
 * the dirty flag and Save colour current, and Save copies the fields into the feature and commits
 * it through a composite set-and-write command. Widget work is routed through the display thread.
 */
package net.jalvivia.flightline.editor.ui.internal;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.jalvivia.flightline.editor.ui.FlightlineEditorPlugin;
import net.jalvivia.udig.project.EditManagerEvent;
import net.jalvivia.udig.project.IEditManagerListener;
import net.jalvivia.udig.project.ILayer;
import net.jalvivia.udig.project.ILayerListener;
import net.jalvivia.udig.project.LayerEvent;
import net.jalvivia.udig.project.command.UndoableMapCommand;
import net.jalvivia.udig.project.command.factory.EditCommandFactory;
import net.jalvivia.udig.project.command.factory.SelectionCommandFactory;
import net.jalvivia.udig.project.internal.EditManager;
import net.jalvivia.udig.project.internal.Map;
import net.jalvivia.udig.project.ui.internal.MapEditor;
import net.jalvivia.udig.ui.PlatformGIS;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.ViewPart;
import org.geotools.data.FeatureEvent;
import org.geotools.data.FeatureSource;
import org.geotools.feature.Feature;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.FeatureType;
import org.geotools.feature.IllegalAttributeException;
import org.geotools.filter.AttributeExpression;
import org.geotools.filter.BBoxExpression;
import org.geotools.filter.FilterFactory;
import org.geotools.filter.FilterFactoryFinder;
import org.geotools.filter.GeometryFilter;
import org.geotools.filter.IllegalFilterException;

public class PointView extends ViewPart {

	
	public static final String ID = "net.jalvivia.flightline.editor.ui.internal.pointView";//$NON-NLS-1$

	private Composite top = null;
	private Composite composite = null;
	private Button closeLineButton = null;
	private Button saveButton = null;
	private Group coordinateGroup = null;
	private Text xText = null;
	private Text yText = null;
	private Group attributeGroup = null;
	private Text pointNumberText = null;
	private Text overlayText = null;
	private Button resetButton = null;
	private Text rollText = null;
	private IEditManagerListener editManagerListener = new EditManagerListener();
	private IPartListener2 partListener = new PartListener();

	/**
	 * Feature currently shown in the fields; null until the first setFeature, and
	 * establishDirtyState does nothing while it is null.
	 */
	private Feature feature;
	private SelectionListener saveButtonListener = new SaveButtonListener();
	private SelectionListener closeLineListener = new CloseLineListener();
	private SelectionListener resetButtonListener = new ResetButtonListener();
	private ILayerListener addPointListener = new LayerListener();
	
	/**
	 * True when a field differs from the shown feature; only setDirty changes it, and it also
	 * recolours the Save button.
	 */
	private boolean dirty=false;
	/**
	 * Text background captured after the widgets are built, restored when a coordinate field
	 * parses again.
	 */
	private Color defaultTextBGColour;

	/**
	 * Set while code fills the fields, so the modify listeners fired by setText do not mark the
	 * view dirty.
	 */
	private boolean refreshing = false;

	private Color defaultButtonBGColour;

    /**
     * While set, the editManagerListener ignores incoming events.
     */
    public boolean ignoreChangedEvent=false;

    /**
     * Editor whose edit manager and edit layer carry this view's listeners; null when nothing is
     * attached.
     */
    private  MapEditor mapEditor;
    
    /**
     * Listens to the edit layer and refreshes the view when the feature
     * currently shown is changed there.
     */
	private class LayerListener implements ILayerListener{

		/**
		 * Acts only on edit events carrying a CHANGED feature event that resolves to the feature
		 * already shown; any other event, or no shown feature, leaves the view alone.
		 */
		public void refresh(LayerEvent event) {

			//check it was an edit event and also what kind of edit
			if(event.getType() != LayerEvent.EventType.EDIT_EVENT ||
				event.getNewValue() ==null)
				return;

			FeatureEvent e = (FeatureEvent)event.getNewValue();
			if(e.getEventType() != FeatureEvent.CHANGED ){
				return;
			}
			
			//check that the feature is the same as the one we already have.
			final Feature f = getFeatureFromEvent(e);
			if(feature == null || f == null || !f.getID().equals(feature.getID())){
				return;
			}
			
			// Widget updates run on the display thread, and this call waits for them to finish.
			PlatformGIS.syncInDisplayThread(new Runnable(){
			
				public void run() {
					setFeature(f);
				}
			});

		}
		
	}
	private class PartListener implements IPartListener2 {
	
		/**
		 * Any closed part, not only a map editor, detaches the listeners; the next map-editor
		 * activation attaches them again.
		 */
		public void partClosed(IWorkbenchPartReference partRef) {
			deactivate();
		}

		public void partActivated(IWorkbenchPartReference partRef) {
			if( partRef == null || partRef.getPage()==null ||
					partRef.getPage().getActiveEditor()==null){
				return;//has the editor been closed?
			}
			if (partRef.getPart(false) instanceof MapEditor) {
				MapEditor editor = (MapEditor) partRef.getPart(false);				
				// Re-attaching to the editor already held would register every listener a second
				// time.
				if(editor == mapEditor ){
					return; //nothing to do
				}
				deactivate();
				activate(editor);
			}
		}

		/* Unused */

        public void partBroughtToTop (IWorkbenchPartReference partRef) {}
		public void partDeactivated(IWorkbenchPartReference partRef) { }
		/**
		 * Opening a part is handled like activating it, so a map editor opened while the view
		 * exists is picked up.
		 */
		public void partOpened(IWorkbenchPartReference partRef) {
			partActivated(partRef);
		}
        
        public void partHidden(IWorkbenchPartReference partRef) { }
        public void partVisible(IWorkbenchPartReference partRef) { }
        public void partInputChanged(IWorkbenchPartReference partRef) { }
	}

	/**
	 * Records the editor, registers the edit-manager listener and then the layer listener on the
	 * current edit layer. When the edit layer is null an error is logged and only the edit-manager
	 * listener stays registered; an EDIT_LAYER event later re-runs this method.
	 */
	private void activate(MapEditor editor) {
        assert editor != null;
		mapEditor = editor;
        
        Map map=editor.getMap();
        EditManager manager = map.getEditManagerInternal();
        manager.addListener(editManagerListener);
        
		if(manager==null){
			String msg = "Retrieved a map, but its EditManager is null!";//$NON-NLS-1$
            Status status=new Status(
                    IStatus.ERROR,
                    "net.jalvivia.flightline.editor.ui",//$NON-NLS-1$
                    0,
                    msg,
                    null);
			FlightlineEditorPlugin.getDefault().getLog().log(status);
			return;
		}
		if(manager.getEditLayer()==null){
			String msg = "Retrieved a map, but map.getEditManagerInternal().getEditLayer() is null!";//$NON-NLS-1$
            Status status=new Status(
                    IStatus.ERROR,
                    "net.jalvivia.flightline.editor.ui",//$NON-NLS-1$
                    0,
                    msg,
                    null);
			FlightlineEditorPlugin.getDefault().getLog().log(status);
			return;
		}
        
		ILayer editLayer= manager.getEditLayer();
		editLayer.addListener(addPointListener);
		
		FlightlineEditorPlugin.debug("PointView: Added PointListener to the EditLayer");//$NON-NLS-1$
        
	}

	/**
	 * Undoes activate for the held editor and clears mapEditor; when nothing is attached it
	 * returns at the first check, so a repeated call does nothing.
	 */
	private void deactivate() {
        if (mapEditor == null || mapEditor.getMap() == null || mapEditor.getMap().getEditManager() == null) {
            return;
        }
        mapEditor.getMap().getEditManager().removeListener(editManagerListener);

        // The layer listener can be removed only while an edit layer exists.
        if (mapEditor.getMap().getEditManager().getEditLayer() != null) {
            mapEditor.getMap().getEditManager().getEditLayer().removeListener(addPointListener);
        }		
        mapEditor = null;
	}

    private class ResetButtonListener implements SelectionListener{

		public void widgetDefaultSelected(SelectionEvent e) {/* Ignore */}

		/**
		 * Calls the refreshWidgets() method
		 * 
		 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
		 */
		public void widgetSelected(SelectionEvent e) {
			// Reset discards typed changes by reloading every field from the stored feature, which
			// also clears the dirty flag.
			PlatformGIS.syncInDisplayThread(new Runnable(){
				public void run() {
					refreshWidgets();
				}
			});
		}
    	
    }
	private class CloseLineListener implements SelectionListener{
	
		public void widgetDefaultSelected(SelectionEvent e) {/* ignore */}
	
		public void widgetSelected(SelectionEvent e) {
			try {
				closeLine();
			} catch (IOException e1) {
				// SelectionListener methods cannot throw checked exceptions, so the IOException is
				// wrapped in an unchecked one.
				throw (RuntimeException) new RuntimeException().initCause(e1);
			}
		}
		
	}

	private class SaveButtonListener implements SelectionListener{

		public void widgetDefaultSelected(SelectionEvent e) {/*ignore*/}

		public void widgetSelected(SelectionEvent e){
			try {
				updateFeature();
			} catch (IOException e1) {
				throw (RuntimeException) new RuntimeException().initCause(e1);
			}
		}
		
	}

	/**
	 * Copies the text fields into the feature's attributes, then sends the feature to the edit
	 * layer and clears the dirty state. The geometry is replaced only when both coordinate texts
	 * are present and parse as doubles.
	 */
	private void updateFeature() throws IOException {
		try{
			String overlay = overlayText.getText();
			// Null text is written as an empty string, so these three attributes are not set to
			// null here.
			if(overlay==null){
			    overlay="";//$NON-NLS-1$
			}
			String pointNumber = pointNumberText.getText();
			if(pointNumber ==null){
			    pointNumber="";//$NON-NLS-1$
			}

			String roll = rollText.getText();
			if(roll == null){
			    roll="";//$NON-NLS-1$
			}
			
			feature.setAttribute("overlay", overlay);//$NON-NLS-1$
			feature.setAttribute("pnt_no", pointNumber);//$NON-NLS-1$
			feature.setAttribute("roll_no", roll);//$NON-NLS-1$

			//set the geometry
			String xStr = xText.getText();
			String yStr = yText.getText();
			// Invalid coordinates keep the old geometry while the text attributes are still saved.
			if(xStr!=null && yStr !=null && pointsValid()){
				double x = Double.parseDouble(xStr);
				double y = Double.parseDouble(yStr);

				// Example: x text "151.2" and y text "-33.8" become a Point at (151.2, -33.8).
				GeometryFactory gf = new GeometryFactory();
				Point point = gf.createPoint(new Coordinate(x,y));
				feature.setAttribute("the_geom", point);//$NON-NLS-1$
			}

		} catch (IllegalAttributeException e){
			throw (RuntimeException) new RuntimeException().initCause(e);
		}
			
		// The attributes were changed on the feature object itself; fireEditCommand hands that
		// same object to the edit layer and writes it.
		fireEditCommand();
		setDirty(false);

	}
	/**
	 * Finds the feature behind a feature event by asking the event's source for features whose
	 * the_geom lies in the event bounds. Several matches log a warning; nothing matching yields
	 * null. Filter and IO failures are rethrown unchecked.
	 */
	private Feature getFeatureFromEvent(FeatureEvent e) {
		
		Feature found=null;
		try{
			Envelope env = e.getBounds();
			FeatureSource src = e.getFeatureSource();
	
			FilterFactory ff = FilterFactoryFinder.createFilterFactory();
			BBoxExpression bbox = ff.createBBoxExpression(env);
			AttributeExpression geometry = ff.createAttributeExpression("the_geom");//$NON-NLS-1$
			// bounding box filter
			GeometryFilter bboxFilter = ff.createGeometryFilter(GeometryFilter.GEOMETRY_BBOX);
			bboxFilter.addLeftGeometry(geometry);
			bboxFilter.addRightGeometry(bbox);
			
			FeatureCollection collection = src.getFeatures(bboxFilter);
			FeatureIterator iterator = collection.features();

			while(iterator.hasNext()){
				found = iterator.next();
				if(iterator.hasNext()){
					String msg = "Confusion: getFeatureFromEvent contains more than one feature. You get the first one! ha ha!";//$NON-NLS-1$
                    Status confusion=new Status(
                            IStatus.WARNING,
                            "net.jalvivia.flightline.editor.ui",//$NON-NLS-1$
                            0,
                            msg,
                            null);
					FlightlineEditorPlugin.getDefault().getLog().log(confusion);
				}
			}
			// Closes the iterator to release the collection's resources before returning.
			iterator.close();
			return found;
		}catch (IllegalFilterException e1){
			throw (RuntimeException) new RuntimeException().initCause(e1);
		}catch (IOException e2){
			throw (RuntimeException) new RuntimeException().initCause(e2);
		}

	}
	/**
	 * Has the plugin advance the line id on the current edit layer; needs an attached map editor.
	 */
	private void closeLine() throws IOException{
		
        FlightlineEditorPlugin.incrementLineID(mapEditor.getMap().getEditManager().getEditLayer());
		
	}
	
	/**
	 * Makes the shown feature the edit feature of the edit layer and writes it, both inside one
	 * undoable composite command sent synchronously to the map.
	 */
	private void fireEditCommand() throws IOException{
				
		// Raised so EditManagerListener ignores the events this commit produces; the finally block
		// clears it even when sending throws.
		ignoreChangedEvent = true;
        try{
        	EditCommandFactory fact = EditCommandFactory.getInstance();
        	UndoableMapCommand setEditFeature = fact.createSetEditFeatureCommand(
        			feature, mapEditor.getMap().getEditManager().getEditLayer());
        	UndoableMapCommand write = fact.createWriteEditFeatureCommand();
        	
        	// The set command comes before the write command, which takes no feature and so writes
        	// the edit feature just set.
        	List<UndoableMapCommand> commands = new ArrayList<UndoableMapCommand>();
        	commands.add(setEditFeature);
        	commands.add(write);
        	
        	UndoableMapCommand updateFeature = SelectionCommandFactory.getInstance()
        		.createUndoableCompositeCommand(commands);
        	mapEditor.getMap().sendCommandSync(updateFeature);
        }finally{
            ignoreChangedEvent = false;
        }
	}
	
	private class EditManagerListener implements IEditManagerListener {
	    public void changed (final EditManagerEvent event) {
            if (ignoreChangedEvent) {
                return; //ignore the event if our edit only changed the edit feature
            }
	        
	        // An edit-layer change moves the layer listener onto the new layer by re-running
	        // deactivate and activate on the same editor, then shows the new edit feature or
	        // blanks the fields.
	        if (event.getType() == EditManagerEvent.EDIT_LAYER){
	        	// re-register the listeners on the same editor
	        	MapEditor editor = mapEditor;
	        	deactivate();
                activate(editor);
            	
	            //get the features out
	            PlatformGIS.syncInDisplayThread(new Runnable(){

	                public void run() {
	                	if(event.getSource().getEditFeature()==null){
		            	    clearGUI();
	                	} else {
	                	    setFeature(event.getSource().getEditFeature());
	                	}
	                }
	            	
	            });
	        }
	        
	        // Every event, EDIT_LAYER included, falls through to the feature switch when its new
	        // value is a Feature.
	        Object obj = event.getNewValue();
	        
	        if( !(obj instanceof Feature)) {
	        	return;
	        }

	        final Feature incomingFeature = (Feature)obj;
	        // make sure it is actually a different feature
	        if(feature != null && incomingFeature.getID().equals(feature.getID())){
	        	return;
	        }
	        
	        //we have a different feature, save pending changes first
	        if(dirty){
	        	PlatformGIS.syncInDisplayThread(new Runnable(){
	
					public void run() {
						try {
							updateFeature();
						} catch (IOException e) {
							throw (RuntimeException) new RuntimeException().initCause(e);
						}
					}
	        		
	        	});
	        }
	        	        
	        //check that we have a point feature, if not leave.	        
	        FeatureType ft = incomingFeature.getFeatureType();
	        // Features the plugin does not accept as a point schema are skipped after that save,
	        // leaving the old feature shown.
	        if(!FlightlineEditorPlugin.isPointSchema(ft)){
	            return;
	        }

	        //ok get here, must be time to switch feature
	        PlatformGIS.syncInDisplayThread(new Runnable(){
	        
	        	public void run() {
	        	    setFeature(incomingFeature);
	        	}
	        });
	    }

	    
	}
	
	 /**
	  * Asserts a non-null feature, replaces the shown feature and refills the widgets from it.
	  */
	 private void setFeature (Feature feature) {
        assert feature != null;

	    this.feature = feature;
	    refreshWidgets();
	}
	 
	 /**
	  * Reads the_geom as a Point and the three string attributes, then fills the fields while
	  * refreshing is set. Coordinates become text by string concatenation, so x 151.2 shows as
	  * "151.2". Ends by enabling the widgets and clearing the dirty flag, since the fields now
	  * match the feature exactly.
	  */
	 private void refreshWidgets(){
		Point point = (Point)feature.getAttribute("the_geom");//$NON-NLS-1$
		 String x = ""+point.getX();
		 String y = ""+point.getY();
		String overlay = (String)feature.getAttribute("overlay");//$NON-NLS-1$
		String pointNumber = (String)feature.getAttribute("pnt_no");//$NON-NLS-1$
		String rollNumber = (String)feature.getAttribute("roll_no");//$NON-NLS-1$
	
		refreshing=true;
		try{
			setText(xText, x);
			setText(yText, y);
			setText(overlayText, overlay);
			setText(rollText, rollNumber);
			setText(pointNumberText, pointNumber);
			
			resetButton.setEnabled(true);
			saveButton.setEnabled(true);
			closeLineButton.setEnabled(true);
			coordinateGroup.setEnabled(true);
			attributeGroup.setEnabled(true);
			setDirty(false);
		} finally{
			// The finally block clears refreshing even if a widget call throws, or later typing
			// would never mark the view dirty.
			refreshing=false;
		}
		 
	 }
	 /**
	  * Null becomes an empty string, since SWT's setText rejects null; the widget is also enabled.
	  */
	 private void setText(Text widget, String text){
		 if(text==null)text="";
		 widget.setText(text);
		 widget.setEnabled(true);
	 }
	/**
	 * This is the method that builds the GUI.
	 * @see org.eclipse.ui.part.ViewPart#createPartControl(Composite)
	 */
	public void createPartControl(Composite parent) {
		GridLayout gridLayout = new org.eclipse.swt.layout.GridLayout();
		top = new Composite(parent, SWT.NONE);
		top.setLayout(gridLayout);
		createComposite();
		saveButton.addSelectionListener(saveButtonListener);
		closeLineButton.addSelectionListener(closeLineListener);
		resetButton.addSelectionListener(resetButtonListener);
		// Default colours are captured here, before any listener can recolour the widgets.
		defaultTextBGColour = rollText.getBackground();
		defaultButtonBGColour = saveButton.getBackground();
		
		getSite().getPage().addPartListener(partListener);

		// Need to know if already on a mapeditor
        IEditorPart editor = getSite().getPage().getActiveEditor();
        // The part listener only reports later activations, so an editor already active when the
        // view opens is attached here.
        if (editor instanceof MapEditor) {
        	deactivate();
            activate((MapEditor) editor);
        }
		
	}

	public void setFocus() {
	}

	/**
	 * Detaches from the page and the held editor before disposal, so the listeners stop being
	 * called for this view.
	 */
	public void dispose() {
		getSite().getPage().removePartListener(partListener);
		deactivate();
		super.dispose();
	}

	/**
	 * This method initializes composite	
	 *
	 */
	private void createComposite() {
		GridData gridData31 = new GridData();
		gridData31.horizontalAlignment = GridData.END;
		gridData31.verticalAlignment = GridData.BEGINNING;
		GridLayout gridLayout3 = new org.eclipse.swt.layout.GridLayout();
		gridLayout3.numColumns = 2;
		GridData gridData3 = new GridData();
		gridData3.horizontalAlignment = GridData.END;
		gridData3.verticalAlignment = GridData.BEGINNING;
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		// composite uses a two-column grid: both groups span the two columns, and Close Line,
		// Reset and Save then fill the following cells two per row.
		composite = new org.eclipse.swt.widgets.Composite(top, SWT.NONE);
		// The attribute group is created first, so it sits above the coordinate group made by
		// createGroup1.
		createGroup();
		composite.setLayoutData(gridData);
		composite.setLayout(gridLayout3);
		createGroup1();
		closeLineButton = new org.eclipse.swt.widgets.Button(composite, SWT.NONE);
		closeLineButton.setText("Close Line");//$NON-NLS-1$
		closeLineButton.setLayoutData(gridData31);
		resetButton = new org.eclipse.swt.widgets.Button(composite, SWT.NONE);
		resetButton.setText("Reset");
		saveButton = new org.eclipse.swt.widgets.Button(composite, SWT.NONE);
		saveButton.setText("Save");//$NON-NLS-1$
		saveButton.setLayoutData(gridData3);
	}

	/**
	 * This method initializes group	
	 *
	 */
	private void createGroup() {
		GridData gridData7 = new GridData();
		gridData7.horizontalAlignment = org.eclipse.swt.layout.GridData.FILL;
		gridData7.grabExcessHorizontalSpace = true;
		gridData7.verticalAlignment = org.eclipse.swt.layout.GridData.CENTER;
		GridData gridData8 = new GridData();
		// The point-number field is held to a fixed 50-pixel width hint, while the other two
		// fields stretch across the group.
		gridData8.widthHint = 50;
		GridData gridData6 = new GridData();
		gridData6.horizontalAlignment = org.eclipse.swt.layout.GridData.FILL;
		gridData6.grabExcessHorizontalSpace = true;
		gridData6.verticalAlignment = org.eclipse.swt.layout.GridData.CENTER;
		GridLayout gridLayout2 = new org.eclipse.swt.layout.GridLayout();
		gridLayout2.numColumns = 2;
		GridData gridData1 = new org.eclipse.swt.layout.GridData();
		gridData1.grabExcessVerticalSpace = true;
		gridData1.horizontalAlignment = org.eclipse.swt.layout.GridData.FILL;
		gridData1.verticalAlignment = org.eclipse.swt.layout.GridData.FILL;
		gridData1.horizontalSpan =2;
		gridData1.grabExcessHorizontalSpace = true;
		attributeGroup = new org.eclipse.swt.widgets.Group(composite, SWT.NONE);
		attributeGroup.setLayoutData(gridData1);
		attributeGroup.setLayout(gridLayout2);
		Label label2 = new Label(attributeGroup, SWT.NONE);
		label2.setText("Number:");
		pointNumberText = new org.eclipse.swt.widgets.Text(attributeGroup, SWT.BORDER);
		pointNumberText.setLayoutData(gridData8);
		pointNumberText.addModifyListener(new TextModifyListener());
		Label label5 = new Label(attributeGroup, SWT.NONE);
		label5.setText("Roll Number:");
		rollText = new org.eclipse.swt.widgets.Text(attributeGroup, SWT.BORDER);
		rollText.setLayoutData(gridData7);
		rollText.addModifyListener(new TextModifyListener());
		Label label3 = new Label(attributeGroup, SWT.NONE);
		label3.setText("Overlay:");
		overlayText = new org.eclipse.swt.widgets.Text(attributeGroup, SWT.BORDER);
		overlayText.setLayoutData(gridData6);
		overlayText.addModifyListener(new TextModifyListener());
	}

	/**
	 * This method initializes group1	
	 *
	 */
	private void createGroup1() {
		GridData gridData5 = new GridData();
		gridData5.horizontalAlignment = org.eclipse.swt.layout.GridData.FILL;
		gridData5.grabExcessHorizontalSpace = true;
		gridData5.verticalAlignment = org.eclipse.swt.layout.GridData.CENTER;
		GridData gridData4 = new GridData();
		gridData4.grabExcessHorizontalSpace = true;
		gridData4.verticalAlignment = org.eclipse.swt.layout.GridData.CENTER;
		gridData4.horizontalAlignment = org.eclipse.swt.layout.GridData.FILL;
		GridLayout gridLayout1 = new org.eclipse.swt.layout.GridLayout();
		gridLayout1.numColumns = 2;
		GridData gridData2 = new org.eclipse.swt.layout.GridData();
		gridData2.grabExcessHorizontalSpace = true;
		gridData2.horizontalAlignment = org.eclipse.swt.layout.GridData.FILL;
		gridData2.verticalAlignment = org.eclipse.swt.layout.GridData.CENTER;
		gridData2.horizontalSpan = 2;
		gridData2.grabExcessVerticalSpace = true;
		coordinateGroup = new org.eclipse.swt.widgets.Group(composite, SWT.NONE);
		coordinateGroup.setText("Coordinate:");
		coordinateGroup.setLayoutData(gridData2);
		coordinateGroup.setLayout(gridLayout1);
		Label label = new Label(coordinateGroup, SWT.NONE);
		label.setText("Lon:");//$NON-NLS-1$
		xText = new org.eclipse.swt.widgets.Text(coordinateGroup, SWT.BORDER);
		xText.setLayoutData(gridData4);
		xText.addModifyListener(new PointTextModifyListener());
		Label label1 = new Label(coordinateGroup, SWT.NONE);
		label1.setText("Lat:"); //$NON-NLS-1$
		yText = new org.eclipse.swt.widgets.Text(coordinateGroup, SWT.BORDER);
		yText.setLayoutData(gridData5);
		yText.addModifyListener(new PointTextModifyListener());
	}
	
	/**
	 * Blanks all fields with refreshing set so the blanking does not mark the view dirty; the
	 * feature reference is kept.
	 */
	private void clearGUI(){
		refreshing=true;
    	xText.setText("");//$NON-NLS-1$
		yText.setText("");//$NON-NLS-1$
		rollText.setText("");//$NON-NLS-1$
		overlayText.setText("");//$NON-NLS-1$
		pointNumberText.setText("");//$NON-NLS-1$
		refreshing=false;
	}
	
	/**
	 * Marks the view dirty at the first field that differs from the feature: the three strings are
	 * compared exactly, then the coordinates numerically. Returns early while refreshing or with
	 * no feature.
	 */
	private void establishDirtyState(){
		
		if(refreshing || feature == null){
			return;
		}
		String pn1 = pointNumberText.getText();
		String pn2 = (String)feature.getAttribute("pnt_no");//$NON-NLS-1$
		// getText gives a string, so an attribute stored as null differs from any text, even an
		// empty one.
		if(!pn1.equals(pn2)){
			setDirty(true);
			return;
		}
		String r1 = rollText.getText();
		String r2 = (String)feature.getAttribute("roll_no");//$NON-NLS-1$
		if(!r1.equals(r2)){
			setDirty(true);
			return;
		}
		String ovr1 = overlayText.getText();
		String ovr2 =(String)feature.getAttribute("overlay");//$NON-NLS-1$
		if(!ovr1.equals(ovr2)){
			setDirty(true);
			return;
		}
		// Unparseable coordinates count as dirty; past this check both texts are known to parse.
		if(!pointsValid()){
			setDirty(true);
			return;
		}
	
		Point point = (Point)feature.getAttribute("the_geom");//$NON-NLS-1$
		
		// Numeric comparison means "151.20" against a stored 151.2 counts as unchanged.
		double x1 =Double.parseDouble(xText.getText()); 
		double x2 = point.getX();
		if(x1!=x2){
			setDirty(true);
			return;
		}
		double y1 = Double.parseDouble(yText.getText());
		double y2 = point.getY();
		if(y1 !=y2){
			setDirty(true);
			return;
		}
		
		setDirty(false);
		
	}
	/**
	 * Recolours Save only when the state really changes: error colour when dirty, original
	 * background when clean.
	 */
	private void setDirty(boolean dirty){
		if(this.dirty==dirty)return;
		this.dirty = dirty;
		if(dirty){
			saveButton.setBackground(new Color(Display.getDefault(), FlightlineEditorPlugin.ERROR_COLOUR));
		}else{
			saveButton.setBackground(defaultButtonBGColour);
		}
	}
	/**
	 * True only when both coordinate texts parse as doubles.
	 */
	private boolean pointsValid(){
		if(validPoint(xText) &&
			validPoint(yText)){
			return true;
		}
		return false;
	}
	
	/**
	 * Double.parseDouble is the test, so "1e3" and " 12.5 " pass while "" and "12,5" fail.
	 */
	private boolean validPoint(Text t){
		String s = t.getText();
		try{
			Double.parseDouble(s);
			return true;
		} catch (NumberFormatException e){
			return false;
		}
	}
	private class PointTextModifyListener implements ModifyListener{

		/**
		 * A field that does not parse is coloured as an error and disables Save. Save is enabled
		 * again only once both fields parse, then the dirty state is rechecked.
		 */
		public void modifyText(ModifyEvent e) {
			Text t = (Text)e.widget;
			if(!validPoint(t)){
				t.setBackground(new Color(Display.getCurrent(), FlightlineEditorPlugin.ERROR_COLOUR));
				saveButton.setEnabled(false);
			} else{
				// A field that parses gets its default background back, while Save depends on both
				// fields.
				t.setBackground(defaultTextBGColour);
			}
			if( pointsValid()){
				saveButton.setEnabled(true);
			}
			establishDirtyState();
		}
		
	}
	private class TextModifyListener implements ModifyListener{

		/**
		 * The attribute fields need no validation, only a dirty-state recheck on each edit.
		 */
		public void modifyText(ModifyEvent e) {
			establishDirtyState();
		}
		
	}
}
