/*
 * Provides an Eclipse view with a small form that writes "roll_no" and "overlay" attribute values
 * onto every feature sharing the selected feature's "line_id". A page part listener attaches an
 * edit-manager listener to the active map editor's edit manager. That listener records the most
 * recently edited feature and its layer in public fields. When Apply is pressed, those fields
 * drive a filter query against the layer's feature source, and set-attribute commands are built
 * for each match, for checked fields only. The commands then run as one undoable composite on the
 * map, so Apply does nothing until an edit event has supplied a feature.
 */
package net.jalvivia.flightline.editor.ui.internal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.jalvivia.udig.project.EditManagerEvent;
import net.jalvivia.udig.project.IEditManagerListener;
import net.jalvivia.udig.project.ILayer;
import net.jalvivia.udig.project.command.UndoableMapCommand;
import net.jalvivia.udig.project.command.factory.EditCommandFactory;
import net.jalvivia.udig.project.command.factory.SelectionCommandFactory;
import net.jalvivia.udig.project.internal.EditManager;
import net.jalvivia.udig.project.internal.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.ViewPart;
import org.geotools.data.FeatureSource;
import org.geotools.feature.Feature;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.filter.AttributeExpression;
import org.geotools.filter.CompareFilter;
import org.geotools.filter.Filter;
import org.geotools.filter.FilterFactory;
import org.geotools.filter.FilterFactoryFinder;
import org.geotools.filter.IllegalFilterException;

/**
 * View used to edit atributes of a flightline shapefil
 * 
 */
public class LineView extends ViewPart {

	public final static String ID = "net.jalvivia.flightline.editor.ui.internal.lineView"; //$NON-NLS-1$
	
	private Composite top = null;
	private Composite composite = null;
	private Text rollText = null;
	private Text overlayText = null;
	private Button applyButton = null;
	private Button rollCheckbox = null;
	private Button overlayCheckbox = null;
	
	/**
	 * A single instance is created with the view, so the same object that is added to an edit
	 * manager is the one dispose removes.
	 */
	private IEditManagerListener editManagerListener = new EditManagerListener();
	/**
	 * Kept in a field so dispose can unregister exactly the listener that was added to the page.
	 */
	private IPartListener2 partListener;
	
	/**
	 * Set together with feature by EditManagerListener and read by getFeaturesOnSameLine. It stays
	 * null until an edit event carrying a Feature arrives.
	 */
	public ILayer layer;
	public Feature feature;
    
	/**
	 * The edit manager of the map editor found at the last part activation, reassigned on each
	 * activation that finds a Map.
	 */
	protected EditManager editManager;

	/**
	 * The top composite uses a one-column grid that holds the three-column form built by
	 * createComposite.
	 */
	public void createPartControl(Composite parent) {
		top= new Composite(parent, SWT.NONE);
		top.setLayout(new GridLayout());
		createComposite();
	}


	/**
	 * Each form row is a checkbox, a label and a stretching text field across three columns. The
	 * Apply button spans all three columns and is right-aligned.
	 */
	private void createComposite() {
		GridData applyData = new GridData();
		applyData.horizontalSpan = 3;
		applyData.verticalAlignment = GridData.BEGINNING;
		applyData.horizontalAlignment = GridData.END;
		GridData rollTextData = new GridData();
		rollTextData.horizontalAlignment = GridData.FILL;
		rollTextData.grabExcessHorizontalSpace = true;
		rollTextData.verticalAlignment = GridData.CENTER;
		GridData overlayTextData = new GridData();
		overlayTextData.horizontalAlignment = GridData.FILL;
		overlayTextData.grabExcessHorizontalSpace = true;
		overlayTextData.verticalAlignment = GridData.CENTER;
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		GridData compositeData = new GridData();
		compositeData.horizontalAlignment = GridData.FILL;
		compositeData.grabExcessHorizontalSpace = true;
		compositeData.grabExcessVerticalSpace = true;
		compositeData.verticalAlignment = GridData.FILL;
		composite = new Composite(top, SWT.NONE);
		composite.setLayoutData(compositeData);
		composite.setLayout(gridLayout);
		rollCheckbox = new Button(composite, SWT.CHECK);
		// Starts checked, so by default both attributes are written and both text fields are
		// enabled.
		rollCheckbox.setSelection(true);
		rollCheckbox.addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent e) {
				// Unchecking disables the text field. Apply also reads this selection, so the roll
				// attribute is then left untouched.
				rollText.setEnabled(rollCheckbox.getSelection());
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing
			}});
		Label rollLabel = new Label (composite, SWT.NONE);
		rollLabel.setText("Roll Number:"); //$NON-NLS-1$
		rollText = new Text (composite, SWT.BORDER);
		rollText.setLayoutData(rollTextData);
		overlayCheckbox = new Button(composite, SWT.CHECK);
		overlayCheckbox.setSelection(true);
		overlayCheckbox.addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent e) {
				overlayText.setEnabled(overlayCheckbox.getSelection());
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing
			}});
		Label overlayLabel = new Label (composite, SWT.NONE);
		overlayLabel.setText("Overlay:"); //$NON-NLS-1$
		overlayText = new Text (composite, SWT.BORDER);
		overlayText.setLayoutData(overlayTextData);
		applyButton = new Button (composite, SWT.NONE);
		applyButton.setText("Apply to Selected Line"); //$NON-NLS-1$
		applyButton.setLayoutData(applyData);
		applyButton.addSelectionListener(new ApplyButtonListener());
        
		// add a partlistener to this view so whenever you dellect on another part
	       // it picks the editmanager of that other part
	       // so it can listen for changes to the editmanager
		  getSite().getPage().addPartListener(partListener = new IPartListener2() {
	            public void partVisible(IWorkbenchPartReference partRef) {
	                //NOTHING
	            }
	            
	            // Treats any part opening like an activation, so an editor already active when
	            // this view opens is picked up.
	            public void partOpened(IWorkbenchPartReference partRef) {
	               partActivated(partRef);
	            }
	            
	            public void partInputChanged(IWorkbenchPartReference partRef) {
	                //NOTHING
	            }
	            
	            public void partHidden(IWorkbenchPartReference partRef) {

	            }
	            
	            public void partDeactivated(IWorkbenchPartReference partRef) {

	            }
	            
	            public void partClosed(IWorkbenchPartReference partRef) {

	            }
	            
	            public void partBroughtToTop(IWorkbenchPartReference partRef) {

	            }
	            
	            // Looks at the page's active editor whatever part was activated and adapts it to
	            // Map. Each missing piece (reference, page, editor, adapter) makes it return
	            // quietly and keep the previous editManager.
	            public void partActivated(IWorkbenchPartReference partRef) {
	                if (partRef == null) 
	                    return;
	                
	                if (partRef.getPage() == null || partRef.getPage().getActiveEditor() == null) 
	                    return;
	                
	                Object obj = partRef.getPage().getActiveEditor()
	                        .getAdapter(Map.class);
	                if (obj == null)
	                    return;
	                
	                if (obj instanceof Map) {
	                    Map map = (Map) obj;
	                    editManager = map.getEditManagerInternal();
	                    editManager.addListener(editManagerListener);
	                }
	            }
	        });                
		}
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPart#setFocus()
	 */
	public void setFocus() {
	}

	/**
	 * Both listeners are removed before super.dispose, while getSite() is still usable.
	 */
	public void dispose() {
		getSite().getPage().removePartListener(partListener);
		if (editManager != null)
			editManager.removeListener(editManagerListener);
		super.dispose();
	}
	
	private class ApplyButtonListener implements SelectionListener{

		public void widgetDefaultSelected(SelectionEvent e) {
			// do nothing
		}

		public void widgetSelected(SelectionEvent e) {
		    // get command factory
 			EditCommandFactory fact = EditCommandFactory.getInstance();
 			
		    // get a list of commands to apply overlay and roll values to all features on same line
            List<UndoableMapCommand> commands = new ArrayList<UndoableMapCommand>();
            // Null means no feature has been reported yet or that feature has no line_id.
            FeatureCollection c = getFeaturesOnSameLine();
            // no line selected
            if (c == null)
                return;
			FeatureIterator iter = c.features();
			while (iter.hasNext()) {
				Feature feature = iter.next();
				String overlay = overlayText.getText();
				String roll = rollText.getText();
    			if (overlayCheckbox.getSelection()){
    			    UndoableMapCommand writeOverlay = fact.createSetAttributeCommand(feature,
    			            layer,
                            "overlay", //$NON-NLS-1$
                            overlay);
    			    commands.add(writeOverlay);
    			}
    			if (rollCheckbox.getSelection()) {
	    		    UndoableMapCommand writeRoll = fact.createSetAttributeCommand(feature,
    			            layer,
                            "roll_no", //$NON-NLS-1$
                            roll);
	    		    commands.add(writeRoll);
    			}
			}
			// Releases whatever the feature collection's iterator holds open before the commands
			// run.
			iter.close();
			
			//combine commands and exectue in one atomic call
			UndoableMapCommand  updateFeatures = SelectionCommandFactory.getInstance().createUndoableCompositeCommand(commands);
			// Runs synchronously through the map's command path. Because the commands form one
			// composite, a single undo reverts every feature.
			editManager.getMap().sendCommandSync(updateFeatures);
		}
	}
	
	private class EditManagerListener implements IEditManagerListener {
	    /**
	     * Only a Feature as the new value is recorded. Any other value, including null, leaves the
	     * previous feature and layer in place, so Apply still targets the last edited line.
	     */
	    public void changed(EditManagerEvent event) {
	        Object obj = event.getNewValue();
            if (obj instanceof Feature) {
            	feature = (Feature) obj;
            	layer = event.getSource().getEditLayer();
            }
	    }
	 
	}	
	
	
	/*
	 * Get features from layer layer  with the same line_id as input feature feature
	 */
	private FeatureCollection getFeaturesOnSameLine(){
		if (feature == null)
			return null;
		// The cast requires line_id to be stored as an Integer; any other type throws
		// ClassCastException.
		Integer currentLineID = (Integer)feature.getAttribute("line_id"); //$NON-NLS-1$
		if (currentLineID == null) 
			return null;		
		FilterFactory ff = FilterFactoryFinder.createFilterFactory();
        try {
            // create filter
        	AttributeExpression expr = ff.createAttributeExpression("line_id"); //$NON-NLS-1$
        	// Builds line_id == current value. For example, a selected feature with line_id 7
        	// matches every feature with line_id 7, itself included.
        	CompareFilter lineIDFilter =  ff.createCompareFilter(Filter.COMPARE_EQUALS);	
            lineIDFilter.addLeftValue(expr);
            lineIDFilter.addRightValue(ff.createLiteralExpression(currentLineID));

            // get features using filter
            FeatureSource source = 
                layer.getResource( FeatureSource.class, new NullProgressMonitor() );
            // The query goes to the layer's feature source, so it returns the stored features
            // matching the filter.
            return source.getFeatures(lineIDFilter);
        }
        catch( IllegalFilterException e) {
            // Checked filter and I/O exceptions are rethrown unchecked with their cause, since the
            // button handler cannot declare them.
            throw (RuntimeException) new RuntimeException().initCause( e );
        }
        catch( IOException e) {
            throw (RuntimeException) new RuntimeException().initCause( e );
        }
	}
}
