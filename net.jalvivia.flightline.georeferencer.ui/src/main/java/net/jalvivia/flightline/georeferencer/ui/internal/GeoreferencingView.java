/*
 * Edits up to six ground control points and the input and output reference systems of whatever
 * ReferenceController the image reference editor last selected. The editor listener stores that
 * controller, enables the widgets and copies its points and CRS names into them. Edits flow back
 * the other way: each Lon/Lat field's modify listener parses the text, writes a new Coordinate
 * into the controller's reference and marks the active ImageReferenceEditor dirty. The refreshing
 * flag and the null controller check keep those listeners from writing back while the view fills
 * the fields itself. The toggle buttons pick which point the controller treats as selected, and
 * Save asks the active editor to save.
 */
package net.jalvivia.flightline.georeferencer.ui.internal;

import com.vividsolutions.jts.geom.Coordinate;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalvivia.flightline.editor.ui.FlightlineEditorPlugin;
import net.jalvivia.udig.ui.CRSChooser;
import net.jalvivia.udig.ui.Controller;
import net.jalvivia.udig.ui.PlatformGIS;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.geotools.referencing.CRS;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * This is a view to display Reference information, and allow this information to be edited
 * 
 * <p>
 * The view listens for selections made in the image reference editor and edits the
 * ReferenceController provided by that selection.
 */
public class GeoreferencingView extends ViewPart {

    /** The ID of this view. */
    public static final String ID = "net.jalvivia.flightline.ui.internal.georeferencingView";

    /**
     * Sizes the text and button arrays and bounds every per-point loop; point i is titled "Point
     * i+1" and shows the icon resource point(i+1).png, so the count must match the icons on the
     * classpath.
     */
    private static final int NUM_POINTS = 6;

    // The top level scrollable composite
    private Composite top = null;

    // The composite that holds all the SWT components needed by the view
    private Composite composite = null;

    // Save button widget and listeners
    private Button saveButton = null;
    /**
     * Registered on the Save button in createComposite; it saves whatever ImageReferenceEditor is
     * active, not a stored one.
     */
    private SelectionListener saveButtonListener = new SaveButtonListener();

    // The output CRS widgets and the widgets of each point
    private Group outputCRSGroup = null;

    private Button outputCRSButton = null;

    /**
     * Lon entry fields, indexed like the controller's references; the modify listener tells X from
     * Y by comparing the event widget with the entry here.
     */
    private Text[] xText = new Text[NUM_POINTS];

    /**
     * Lat entry fields, same indexing as xText.
     */
    private Text[] yText = new Text[NUM_POINTS];

    /**
     * Toggle buttons, one per point; select() presses exactly one and releases the rest, so the
     * pressed index is the point being placed.
     */
    private Button[] iconButtons = new Button[NUM_POINTS];

    /**
     * Added to the workbench selection service in createPartControl and removed in dispose under
     * the same editor id.
     */
    ISelectionListener editorListener = new EditorListener();

    /**
     * Added to the ImageReferenceEditor on each matching selection; after a click on the map it
     * moves focus to the Lon field of the pressed point so the new value is visible.
     */
    MouseListener mouseListener = new MouseListener() { // the 'mouse clicks on map' listener...

        // this is to keep the 'mouse up' from interfering in other
        // non-view content (i.e. from mouse-ups in the map)
        boolean mousedown = false;

        /** @see MouseListener#mouseUp(MouseEvent) */
        public void mouseUp( MouseEvent e ) {
            // A release only counts when the press also came through this listener, so drags or
            // releases that started elsewhere are ignored.
            if (!mousedown)
                return;

            // Cleared first so a second release without a new press does nothing.
            mousedown = false;

            // The loop does not stop at the first hit; with select() keeping one button pressed
            // this focuses a single field.
            for( int i = 0; i < iconButtons.length; i++ ) {
                if (iconButtons[i].getSelection()) {
                    xText[i].setFocus();
                }
            }

        }

        /** @see MouseListener#mouseDown(MouseEvent) */
        public void mouseDown( MouseEvent e ) {
            // Arms mouseUp; nothing else happens on the press itself.
            mousedown = true;

        }

        /**
         * NOOP!
         * @see org.eclipse.swt.events.MouseListener#mouseDoubleClick(org.eclipse.swt.events.MouseEvent)
         */
        public void mouseDoubleClick( MouseEvent e ) {

        }
    };

    /**
     * Null until the first selection whose first element is a ReferenceController; refreshWidgets,
     * select and the text listeners check for null, while the CRS buttons stay disabled until
     * then.
     */
    private ReferenceController referenceController;

    /**
     * True only while refreshWidgets copies controller values into the fields, so the modify
     * listeners skip those programmatic setText calls instead of writing them back and marking the
     * editor dirty.
     */
    private boolean refreshing = false;

    /**
     * One listener class serves both CRS buttons; the constructor flag picks which CRS it edits.
     */
    private SelectionListener outputCRSButtonListener = new CRSButtonListener(true);

    private SelectionListener inputCRSButtonListener = new CRSButtonListener(false);

    /**
     * Shows the output CRS name code, repeated as the tooltip.
     */
    private Label outputCRSLabel;

    /**
     * Taken from the first Lon field after creation and restored on any field whose text is empty
     * or parses.
     */
    private Color defaultBGColor;

    private Group inputCRSGroup;

    private Label inputCRSLabel;

    private Button inputCRSButton;

    /**
     * Routes a Change... click to the output or input chooser according to the flag.
     */
    private class CRSButtonListener implements SelectionListener {

        private boolean output;

        public CRSButtonListener( boolean output ) {
            this.output = output;
        }

        /** @see SelectionListener#widgetDefaultSelected(SelectionEvent) */
        public void widgetDefaultSelected( SelectionEvent e ) {
        }

        /** @see SelectionListener#widgetSelected(SelectionEvent) */
        public void widgetSelected( SelectionEvent e ) {

            if (output)
                showOutputCRSChooser();
            else
                showInputCRSChooser();

        }

    }

    /**
     * Opens the chooser starting at the controller's current input CRS and applies the choice; the
     * controller must be non-null, which holds because the button is enabled only after one is
     * selected.
     */
    private void showInputCRSChooser() {
        CoordinateReferenceSystem currentCRS = referenceController.getInputCRS();
        final CoordinateReferenceSystem crs = chooseCRS(currentCRS);

        // A cancelled dialog (null) or re-choosing the same CRS leaves the controller, dirty state
        // and label untouched.
        if (null == crs || crs.equals(currentCRS))
            return;

        // The controller is updated before the editor is marked dirty and before the label
        // changes.
        referenceController.setInputCRS(crs);

        makeDirty();

        // The label update goes through PlatformGIS.syncInDisplayThread as a Runnable that shows
        // the new CRS name code.
        PlatformGIS.syncInDisplayThread(new Runnable(){
            public void run() {
                setCRSWidgets(crs, inputCRSLabel);
            }
        });
    }

    /**
     * Same steps as showInputCRSChooser, applied to the output CRS and its label.
     */
    private void showOutputCRSChooser() {
        CoordinateReferenceSystem currentCRS = referenceController.getOutputCRS();
        final CoordinateReferenceSystem crs = chooseCRS(currentCRS);

        // Null or an unchanged CRS returns early, so no dirty mark.
        if (null == crs || crs.equals(currentCRS))
            return;

        referenceController.setOutputCRS(crs);
        makeDirty();

        PlatformGIS.syncInDisplayThread(new Runnable(){
            public void run() {
                setCRSWidgets(crs, outputCRSLabel);
            }
        });

    }

    /**
     * Opens a blocking dialog and returns the CRS held by the chooser when it closes, or null when
     * it is cancelled or holds none. The one-element array lets the anonymous classes hand the
     * value back out.
     */
    private CoordinateReferenceSystem chooseCRS( final CoordinateReferenceSystem currentCRS ) {
        // Anonymous classes can only read final locals, so the chosen CRS is passed out through
        // this one-slot array.
        final CoordinateReferenceSystem[] result = new CoordinateReferenceSystem[1];

        // Parented to the current display's active shell; this must run on the UI thread.
        Dialog d = new Dialog(Display.getCurrent().getActiveShell()){
            final CRSChooser chooser = new CRSChooser();

            @Override
            protected Control createDialogArea( Composite parent ) {
                // handleOk copies the chooser's CRS into the result; handleClose just closes the
                // dialog, letting close() decide.
                chooser.setController(new Controller(){
                    public void handleClose() {
                        close();
                    }

                    public void handleOk() {
                        result[0] = chooser.getCRS();
                    }
                });
                // The chooser control is built with the current CRS passed in.
                return chooser.createControl(parent, currentCRS);
            }

            @Override
            public boolean close() {
                // Read on every close but Cancel, including handleClose, so the result is whatever
                // the chooser holds at that moment.
                if (getReturnCode() == OK)
                    result[0] = chooser.getCRS();
                return super.close();
            }
        };

        // Blocking makes open() return only after the dialog closes, so result[0] is final when
        // read below.
        d.setBlockOnOpen(true);
        d.open();

        // Null when the dialog was cancelled without handleOk storing a value.
        return result[0];
    }

    /**
     * Saves the active editor with a NullProgressMonitor, so no progress is reported; any other
     * active editor type is left alone.
     */
    private class SaveButtonListener implements SelectionListener {
        public void widgetDefaultSelected( SelectionEvent e ) {
            // do nothing
        }

        public void widgetSelected( SelectionEvent e ) {
            IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                    .getActivePage().getActiveEditor();
            if (editor instanceof ImageReferenceEditor) {
                ((ImageReferenceEditor) editor).doSave(new NullProgressMonitor());
            }
        }
    }

    /**
     * Reacts to selections from the image reference editor and rebinds the view to the
     * ReferenceController they carry.
     */
    private class EditorListener implements ISelectionListener {
        public void selectionChanged( IWorkbenchPart part, ISelection selection ) {

            // do nothing if selection is empty
            if (selection.isEmpty())
                return;

            // Only structured selections are handled, and only their first element is looked at.
            if (selection instanceof IStructuredSelection) {
                IStructuredSelection structured = (IStructuredSelection) selection;
                Object first = structured.getFirstElement();

                if (!(first instanceof ReferenceController))
                    return;

                // Widgets are enabled before refreshWidgets fills them, and refreshing keeps that
                // fill from writing back to the new controller.
                referenceController = (ReferenceController) first;
                enableWidgets();
                refreshWidgets();

                // Carries the pressed point button over to the new controller: the first pressed
                // index becomes its selection; if none is pressed, button 0 is pressed in the view
                // only.
                boolean found = false;
                for( int i = 0; i < NUM_POINTS; i++ ) {
                    Button button = iconButtons[i];
                    if (button != null && button.getSelection()) {
                        referenceController.setSelected(i);
                        found = true;
                        break;
                    }
                }
                if (!found)
                    iconButtons[0].setSelection(true);

                // The mouse listener goes to the active editor, which is expected to be the
                // selection's source.
                IEditorPart editor = part.getSite().getWorkbenchWindow().getActivePage()
                        .getActiveEditor();
                if (editor instanceof ImageReferenceEditor) {
                    ImageReferenceEditor ire = (ImageReferenceEditor) editor;
                    ire.addMouseListener(mouseListener);
                }
            }
        }
    }

    /**
     * Copies all six points and both CRS names from the controller into the widgets.
     */
    private void refreshWidgets() {
        // if we have no reference controller return because the users hasn't
        // opened any editors yet
        if (referenceController == null)
            return;

        // Set around the setText calls so the TextListeners return at once; without it each copied
        // value would be written back and mark the editor dirty.
        refreshing = true;

        for( int i = 0; i < NUM_POINTS; i++ ) {
            refreshReference(i, referenceController.getReference(i));
        }

        setCRSWidgets(referenceController.getInputCRS(), inputCRSLabel);
        setCRSWidgets(referenceController.getOutputCRS(), outputCRSLabel);
        refreshing = false;
    }

    /**
     * Shows the CRS name code, repeated as a tooltip for names too long for the label.
     */
    private void setCRSWidgets( CoordinateReferenceSystem crs, Label label ) {
        label.setText(crs.getName().getCode());
        label.setToolTipText(crs.getName().getCode());
    }

    /**
     * Turns a reference into field text: a missing reference, missing coordinate or NaN component
     * gives an empty string; e.g. (145.5, NaN) fills Lon with "145.5" and leaves Lat empty.
     */
    private void refreshReference( int i, Reference reference ) {
        String x = "";
        String y = "";
        if (reference != null && reference.getCoordinate() != null) {
            if (!Double.isNaN(reference.getCoordinate().x))
                x = x + reference.getCoordinate().x;
            if (!Double.isNaN(reference.getCoordinate().y))
                y = y + reference.getCoordinate().y;
        }

        xText[i].setText(x);
        yText[i].setText(y);
    }

    /**
     * This is a callback that will allow us to create the view and initialize it.
     */
    public void createPartControl( Composite parent ) {
        // attach a 'selection listener' to the view that listens for selections in the image
        // reference editor

        ISelectionService selectionService = getSite().getWorkbenchWindow().getSelectionService();

        // Only selections from the part with this editor id reach editorListener.
        selectionService.addSelectionListener("net.jalvivia.flightline.georeferencer.ui.editor", editorListener);

        // top owns the vertical scroll bar; the content composite is moved by hand rather than by
        // a scrolled composite.
        top = new Composite(parent, SWT.V_SCROLL);

        top.setLayout(new GridLayout());

        final ScrollBar vBar = top.getVerticalBar();

        // Scrolling shifts the content up by the bar's position, e.g. selection 120 puts the
        // composite at y = -120.
        vBar.addListener(SWT.Selection, new Listener(){
            public void handleEvent( Event e ) {
                Point location = composite.getLocation();
                location.y = -vBar.getSelection();
                composite.setLocation(location);
            }
        });

        // Resizing sets the bar range to the content height and the thumb to the visible part;
        // vPage is how far the content can scroll, e.g. content 500 and client 300 give vPage 200.
        top.addListener(SWT.Resize, new Listener(){
            public void handleEvent( Event e ) {
                Point size = composite.getSize();
                Rectangle rect = top.getClientArea();
                vBar.setMaximum(size.y);
                vBar.setThumb(Math.min(size.y, rect.height));
                int vPage = size.y - rect.height;
                int vSelection = vBar.getSelection();
                Point location = composite.getLocation();
                // When the content now fits (vPage <= 0, e.g. content 500 and client 600) the
                // content snaps back to y = 0; otherwise a position at or past the last page keeps
                // y = -selection.
                if (vSelection >= vPage) {
                    if (vPage <= 0)
                        vSelection = 0;
                    location.y = -vSelection;
                }
                composite.setLocation(location);
            }
        });

        // The listeners above read composite only when events fire, so it is built here, after
        // them.
        createComposite();
        // Disabled and cleared until a controller arrives; the CRS labels change to "No Image".
        disableWidgets();

        // Store the default background colour to use later when updating the recently typed text
        // widget.
        defaultBGColor = xText[0].getBackground();

        // Listeners are attached after disableWidgets, so its setText("") calls trigger none of
        // them.
        for( int i = 0; i < NUM_POINTS; i++ ) {
            attachListener(i);
        }
    }

    /**
     * Attach a listener to the X and Y Text fields of reference i.
     * 
     * @param i The reference number of whose text fields to attach the listener to.
     */
    private void attachListener( final int i ) {

        // One instance per field; both fields of a point share the index and the handler tells
        // them apart by widget.
        class TextListener implements ModifyListener {

            int index;

            public TextListener( int index ) {
                this.index = index;
            }

            /** @see ModifyListener#modifyText(ModifyEvent) */
            public void modifyText( ModifyEvent e ) {
                // Skips updates made by refreshWidgets and any before a controller is bound.
                if (refreshing || referenceController == null)
                    return;

                // The other axis is kept from the reference's current coordinate, or becomes NaN
                // when there is none.
                Reference ref = referenceController.getReference(index);
                Coordinate old = null;
                if (ref != null)
                    old = ref.getCoordinate();

                Text widget = (Text) e.widget;
                double value = Double.NaN;

                // An empty widget just gets the default background.
                if (widget.getText() != null && widget.getText().equals("")) {
                    // An empty field leaves value as NaN, clearing that axis of the coordinate.
                    widget.setBackground(defaultBGColor);
                } else {
                    // Try and set the colour of the widget's background depending on whether the
                    // text entered is correct or not.
                    try {
                        // Plain decimal text is tried first, so "12.5" is taken as is.
                        value = Double.parseDouble(widget.getText());
                        widget.setBackground(defaultBGColor);
                    } catch (NumberFormatException ex) {
                        // Check if this value is in degree minutes seconds format
                        try {
                            // Degree-minute-second text is accepted only when the input CRS
                            // matches EPSG:4326 ignoring metadata; any other CRS marks non-decimal
                            // text as an error.
                            if (CRS.equalsIgnoreMetadata(referenceController.getInputCRS(), CRS
                                    .decode("EPSG:4326"))) {
                                try {
                                    value = parseCoordFromTime(widget.getText());
                                    widget.setBackground(defaultBGColor);
                                } catch (NumberFormatException ex2) {
                                    // On an error value stays NaN, and that NaN is still written
                                    // to the coordinate below.
                                    widget.setBackground(new Color(Display.getCurrent(),
                                            FlightlineEditorPlugin.ERROR_COLOUR));
                                }
                            } else {
                                widget.setBackground(new Color(Display.getCurrent(), FlightlineEditorPlugin.ERROR_COLOUR));
                            }
                        } catch (NoSuchAuthorityCodeException e1) {
                            // decode declares a checked exception, so it is rethrown unchecked
                            // with the cause attached.
                            throw (RuntimeException) new RuntimeException().initCause(e1);
                        }
                    }
                }

                double x, y;
                // Identity comparison decides the axis; e.g. typing "12.5" into Lon while the old
                // coordinate is (3, 4) gives (12.5, 4).
                if (widget == xText[index]) {
                    x = value;
                    y = old == null ? Double.NaN : old.y;
                } else {
                    y = value;
                    x = old == null ? Double.NaN : old.x;
                }

                Coordinate newCoord = new Coordinate(x, y);
                // The reference is fetched again and given a new Coordinate, and the editor is
                // marked dirty even when the text did not parse.
                referenceController.getReference(index).setCoordinate(newCoord);
                makeDirty();
            }

        }

        xText[i].addModifyListener(new TextListener(i));
        yText[i].addModifyListener(new TextListener(i));

    }

    @Override
    public void dispose() {
        // Removes the selection listener under the same editor id it was added with.
        getSite().getWorkbenchWindow().getSelectionService().removeSelectionListener(
                "net.jalvivia.flightline.georeferencer.ui.editor", editorListener);

        super.dispose();
    }

    /**
     * Does nothing.
     */
    public void setFocus() {
    }

    /**
     * Builds the content in a two-column grid; the input CRS group, the six point groups and the
     * output CRS group each span both columns, in that order on screen, with Save below.
     */
    private void createComposite() {
        GridLayout gridLayout4 = new GridLayout();
        gridLayout4.numColumns = 2;

        GridData gridData171 = new GridData();
        // Save sits at the right end, at the top of its cell, and its cell takes any extra
        // vertical space.
        gridData171.horizontalAlignment = GridData.END;
        gridData171.grabExcessVerticalSpace = true;
        gridData171.verticalAlignment = GridData.BEGINNING;

        GridData gridData17 = new GridData();
        gridData17.grabExcessHorizontalSpace = true;
        gridData17.verticalAlignment = GridData.CENTER;
        gridData17.horizontalSpan = 2;
        gridData17.horizontalAlignment = GridData.FILL;

        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.verticalAlignment = GridData.FILL;
        gridData.grabExcessVerticalSpace = false;
        composite = new Composite(top, SWT.NONE);
        composite.setLayout(gridLayout4);
        composite.setLayoutData(gridData);

        createInputCRSGroup();

        for( int i = 0; i < NUM_POINTS; i++ ) {
            createGroup(i);
        }

        createOutputCRSGroup();

        saveButton = new Button(composite, SWT.NONE);
        saveButton.setText("Save");
        saveButton.setLayoutData(gridData171);
        saveButton.addSelectionListener(saveButtonListener);
    }

    /**
     * Creates a single point box with its toggle button and entry widgets.
     */
    private void createGroup( final int index ) {
        // Lays out one point in three columns: the toggle spans two rows in the first column, with
        // Lon label and field on the first row and Lat label and field on the second.
        GridData gridData19 = new GridData();
        gridData19.horizontalAlignment = GridData.END;
        gridData19.verticalAlignment = GridData.CENTER;

        GridData gridData18 = new GridData();
        gridData18.horizontalAlignment = GridData.END;
        gridData18.grabExcessHorizontalSpace = false;
        gridData18.verticalAlignment = GridData.CENTER;

        GridData gridData4 = new GridData();
        gridData4.horizontalAlignment = GridData.FILL;
        gridData4.grabExcessHorizontalSpace = true;
        gridData4.verticalAlignment = GridData.CENTER;
        GridData gridData3 = new GridData();
        gridData3.horizontalAlignment = GridData.FILL;
        gridData3.grabExcessHorizontalSpace = true;
        gridData3.verticalAlignment = GridData.CENTER;
        GridData gridData2 = new GridData();
        gridData2.verticalSpan = 2;

        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 3;

        GridData gridData1 = new GridData();
        gridData1.grabExcessHorizontalSpace = true;
        gridData1.horizontalAlignment = GridData.FILL;
        gridData1.verticalAlignment = GridData.FILL;
        gridData1.horizontalSpan = 2;
        gridData1.grabExcessVerticalSpace = false;
        Group group = new Group(composite, SWT.NONE);
        // Points are numbered from 1 for display, so index 0 shows "Point 1".
        group.setText(MessageFormat.format("Point {0}", index + 1));
        group.setLayoutData(gridData1);
        group.setLayout(gridLayout);

        iconButtons[index] = new Button(group, SWT.TOGGLE);
        iconButtons[index].setText("");
        // The icon is read from the classpath resource for this point, e.g. index 2 loads
        // point3.png.
        iconButtons[index].setImage(new Image(Display.getCurrent(), getClass().getResourceAsStream(
                "/net/jalvivia/flightline/georeferencer/ui/internal/point" + (index + 1)
                        + ".png")));
        iconButtons[index].setLayoutData(gridData2);
        iconButtons[index].addSelectionListener(new IconButtonListener(index));

        Label label = new Label(group, SWT.NONE);
        label.setText("Lon:");
        label.setLayoutData(gridData18);
        xText[index] = new Text(group, SWT.BORDER);
        xText[index].setLayoutData(gridData3);

        Label label1 = new Label(group, SWT.NONE);
        label1.setText("Lat:");
        label1.setLayoutData(gridData19);
        yText[index] = new Text(group, SWT.BORDER);
        yText[index].setLayoutData(gridData4);
    }

    /**
     * Makes the clicked toggle the only pressed one and tells the controller which point is
     * selected.
     */
    private class IconButtonListener implements SelectionListener {

        int index;

        public IconButtonListener( int index ) {
            this.index = index;
        }

        /** @see SelectionListener#widgetDefaultSelected(SelectionEvent) */
        public void widgetDefaultSelected( SelectionEvent e ) {
        }

        /** @see SelectionListener#widgetSelected(SelectionEvent) */
        public void widgetSelected( SelectionEvent e ) {
            // select/deselect
            select(index);
        }

    }

    /**
     * Presses button i and releases all others; clicking an already pressed toggle keeps it
     * pressed, since this sets it back to true.
     */
    private void select( int i ) {
        for( int j = 0; j < NUM_POINTS; j++ ) {
            if (iconButtons[j] != null) {
                if (j != i)
                    iconButtons[j].setSelection(false);
                else
                    iconButtons[j].setSelection(true);
            }
        }

        // With no controller yet only the buttons change.
        if (referenceController != null)
            referenceController.setSelected(i);
    }

    /**
     * The label text "No CRS Set" is replaced by disableWidgets and later by the CRS name.
     */
    private void createInputCRSGroup() {
        GridData gridData21 = new GridData();
        gridData21.grabExcessHorizontalSpace = true;
        gridData21.verticalAlignment = GridData.CENTER;
        gridData21.horizontalAlignment = GridData.FILL;

        GridLayout gridLayout5 = new GridLayout();
        gridLayout5.numColumns = 2;

        GridData gridData22 = new GridData();
        gridData22.horizontalAlignment = GridData.FILL;
        gridData22.grabExcessHorizontalSpace = true;
        gridData22.grabExcessVerticalSpace = false;
        gridData22.horizontalSpan = 2;
        gridData22.verticalAlignment = GridData.FILL;
        inputCRSGroup = new Group(composite, SWT.NONE);
        inputCRSGroup.setText("Input Reference System");
        inputCRSGroup.setLayoutData(gridData22);
        inputCRSGroup.setLayout(gridLayout5);

        inputCRSLabel = new Label(inputCRSGroup, SWT.NONE);
        inputCRSLabel.setText("No CRS Set");
        inputCRSLabel.setLayoutData(gridData21);

        inputCRSButton = new Button(inputCRSGroup, SWT.NONE);
        inputCRSButton.setText("Change...");
        inputCRSButton.addSelectionListener(inputCRSButtonListener);
    }

    /**
     * Mirror of createInputCRSGroup for the output CRS, wired to the output chooser.
     */
    private void createOutputCRSGroup() {
        GridData gridData21 = new GridData();
        gridData21.grabExcessHorizontalSpace = true;
        gridData21.verticalAlignment = GridData.CENTER;
        gridData21.horizontalAlignment = GridData.FILL;

        GridLayout gridLayout5 = new GridLayout();
        gridLayout5.numColumns = 2;

        GridData gridData22 = new GridData();
        gridData22.horizontalAlignment = GridData.FILL;
        gridData22.grabExcessHorizontalSpace = true;
        gridData22.grabExcessVerticalSpace = false;
        gridData22.horizontalSpan = 2;
        gridData22.verticalAlignment = GridData.FILL;
        outputCRSGroup = new Group(composite, SWT.NONE);
        outputCRSGroup.setText("Output Reference System");
        outputCRSGroup.setLayoutData(gridData22);
        outputCRSGroup.setLayout(gridLayout5);

        outputCRSLabel = new Label(outputCRSGroup, SWT.NONE);
        outputCRSLabel.setText("No CRS Set");
        outputCRSLabel.setLayoutData(gridData21);

        outputCRSButton = new Button(outputCRSGroup, SWT.NONE);
        outputCRSButton.setText("Change...");
        outputCRSButton.addSelectionListener(outputCRSButtonListener);

    }

    /**
     * Only an active ImageReferenceEditor is marked dirty; if another editor is active the change
     * is not flagged.
     */
    private void makeDirty() {
        IEditorPart part = getSite().getWorkbenchWindow().getActivePage().getActiveEditor();

        if (part != null && part instanceof ImageReferenceEditor) {
            ImageReferenceEditor ed = (ImageReferenceEditor) part;

            ed.setDirty(true);
        }
    }

    private void enableWidgets() {
        setWidgetState(true);

    }

    /**
     * Sets the enabled/disabled state of the editable widgets in this view.
     * 
     * @param enabled True to enable widgets, false to disable.
     */
    private void setWidgetState( boolean enabled ) {
        // The CRS labels are never disabled, only the buttons, fields and toggles.
        outputCRSButton.setEnabled(enabled);
        inputCRSButton.setEnabled(enabled);
        saveButton.setEnabled(enabled);
        for( int i = 0; i < NUM_POINTS; i++ ) {
            xText[i].setEnabled(enabled);
            yText[i].setEnabled(enabled);
            iconButtons[i].setEnabled(enabled);
        }
    }

    /**
     * Besides disabling, it shows "No Image" in both CRS labels and empties every field; it runs
     * before the TextListeners exist.
     */
    private void disableWidgets() {
        setWidgetState(false);

        inputCRSLabel.setText("No Image");
        inputCRSLabel.setToolTipText(inputCRSLabel.getText());
        outputCRSLabel.setText("No Image");
        outputCRSLabel.setToolTipText(outputCRSLabel.getText());
        for( int i = 0; i < NUM_POINTS; i++ ) {
            xText[i].setText("");
            yText[i].setText("");
        }
    }

    /**
     * Parses a set of three numbers separated by some characters and interprets them as Degrees,
     * Minutes and Seconds.
     * 
     * @param time The degree/minute/second representation
     * @return the decimal coordinate
     * @throws NumberFormatException if the input couldn't be parsed
     */
    private double parseCoordFromTime( String time ) throws NumberFormatException {
        // Leading non-digits (sign), degrees, non-digits (direction), minutes, a separator,
        // seconds and any trailing non-digits
        Pattern pattern = Pattern.compile("(\\D*)(\\d*)(\\D*)(\\d*)\\D*(\\d*)\\D*");
        Matcher matcher = pattern.matcher(time);

        // Every part of the pattern may be empty, so find() matches at the start of any input; bad
        // input surfaces below as NumberFormatException from parseDouble.
        if (!matcher.find() && matcher.groupCount() < 5)
            throw new NumberFormatException("Input string doesn't correspond to a valid degree-minute-second format.");

        // Group 1 is text before the degrees, group 3 the text between degrees and minutes; e.g.
        // "45W30'15" gives degrees "45", dir "W", minutes "30", seconds "15".
        String minusSign = matcher.group(1);
        String dir = matcher.group(3);
        String degreeString = matcher.group(2);
        String minuteString = matcher.group(4);

        // A missing number is an empty group, and Double.parseDouble("") throws
        // NumberFormatException, so "45" alone fails here.
        double minute = Double.parseDouble(minuteString);
        // Values of 60 or more are rejected; 30 becomes 0.5 degrees.
        if (minute >= 60)
            throw new NumberFormatException("Minutes cannot be greater than 60.");
        minute = minute / 60;

        String secondString = matcher.group(5);
        double second = Double.parseDouble(secondString);
        if (second >= 60)
            throw new NumberFormatException("Seconds cannot be greater than 60.");
        // Divided by 60 twice, i.e. by 3600, so 15 seconds becomes about 0.0041667 degrees.
        second = second / 60;
        second = second / 60;

        boolean minus = false;
        // Negative when the leading text ends in "-", or when the text after the degrees starts
        // with w or s in either case.
        if (minusSign != null && minusSign.toLowerCase().endsWith("-"))
            minus = true;
        else if (dir != null && (dir.toLowerCase().startsWith("w") || dir.toLowerCase().startsWith("s")))
            minus = true;

        String sign = "";
        if (minus)
            sign = "-";
        // The sign is prefixed to the degree digits, and the minutes and seconds are then
        // subtracted so every part has the same sign; e.g. "45W30'15" gives -45 - 0.5 - 0.0041667
        // = -45.5041667, while "45d30m15s" gives 45.5041667.
        double degree = Double.parseDouble(sign + degreeString);

        double result = degree;
        if (minus)
            result = result - minute - second;
        else
            result = result + minute + second;

        return result;
    }
}
