/* Stand-in for the GIS host's UI API: a control to choose a coordinate reference system by its
 * EPSG code; it shows the decoded system's name, or that the code is unknown. */
package net.jalvivia.udig.ui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.geotools.referencing.CRS;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class CRSChooser {
    private static final Pattern AUTHORITY = Pattern.compile("AUTHORITY\\s*\\[\\s*\"EPSG\"\\s*,\\s*\"?(\\d+)"); //$NON-NLS-1$
    private Controller controller;
    private CoordinateReferenceSystem crs;
    private Text code;
    private Label status;

    public CRSChooser() {
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    /** The system for the code entered, or null when it cannot be decoded. */
    public CoordinateReferenceSystem getCRS() {
        return crs;
    }

    public Control createControl(Composite parent, CoordinateReferenceSystem initial) {
        Composite c = new Composite(parent, SWT.NONE);
        c.setLayout(new GridLayout(2, false));
        c.setLayoutData(new GridData(GridData.FILL_BOTH));
        new Label(c, SWT.NONE).setText("EPSG code:"); //$NON-NLS-1$
        code = new Text(c, SWT.BORDER | SWT.SINGLE);
        code.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        status = new Label(c, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        gd.widthHint = 300;
        status.setLayoutData(gd);
        code.addModifyListener(e -> decode());
        code.addTraverseListener(e -> {
            if (e.detail == SWT.TRAVERSE_RETURN && crs != null && controller != null) {
                e.doit = false;
                controller.handleOk();
                controller.handleClose();
            }
        });
        code.setText(initial == null ? "" : codeOf(initial)); //$NON-NLS-1$
        decode();
        return c;
    }

    private void decode() {
        String text = code.getText().trim();
        try {
            crs = text.isEmpty() ? null : CRS.decode(text.toUpperCase().startsWith("EPSG") ? text : "EPSG:" + text); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (Exception e) {
            crs = null;
        }
        status.setText(crs != null ? crs.getName().getCode() : text.isEmpty() ? "Enter a code, e.g. 4326" : "Unknown code"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** The EPSG code of a system, read from the last authority of its well-known text. */
    private static String codeOf(CoordinateReferenceSystem crs) {
        String code = ""; //$NON-NLS-1$
        try {
            Matcher m = AUTHORITY.matcher(crs.toWKT());
            while (m.find())
                code = m.group(1);
        } catch (RuntimeException e) {
            // no well-known text: leave the field empty
        }
        return code;
    }
}
