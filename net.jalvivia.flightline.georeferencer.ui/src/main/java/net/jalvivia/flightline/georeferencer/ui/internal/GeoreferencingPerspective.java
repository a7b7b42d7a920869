/*
 * Builds the georeferencing perspective, which docks the georeferencing view to the left of the
 * editor area at 28 percent of its width. The ID string matches the one OpenTifFile uses when it
 * switches perspectives.
 */
package net.jalvivia.flightline.georeferencer.ui.internal;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class GeoreferencingPerspective implements IPerspectiveFactory{

    public static final String ID="net.jalvivia.flightline.georeferencer.ui.internal.georeferencingPerspective";
    public GeoreferencingPerspective(){
    }
    
    public void createInitialLayout( IPageLayout layout ) {
        String editorArea=layout.getEditorArea();
            
        layout.addView("net.jalvivia.flightline.ui.internal.georeferencingView",
            IPageLayout.LEFT,0.28f,editorArea);
    }

}
