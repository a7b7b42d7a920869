/*
 * Perspective layout for flightline editing, built around the editor area. The point view sits on
 * the left and the line view below it. The layer manager and project explorer sit under the editor
 * area, and the catalog view is to their right.
 */
package net.jalvivia.flightline.editor.ui.internal;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class FlightlinePerspective implements IPerspectiveFactory {

    public static final String ID = "net.jalvivia.flightline.editor.ui.internal.flightlinePerspective";
    
    /**
     * Creates the layout for this perspective.
     *
     * @param layout the PageLayout.
     */
    public void createInitialLayout(IPageLayout layout) {
        String editorArea=layout.getEditorArea();
        
        // The ratio gives the new left folder 25% of the editor area's width.
        IFolderLayout topLeftFolder=layout.createFolder("topLeft", IPageLayout.LEFT, 0.25f, editorArea);
        topLeftFolder.addView("net.jalvivia.flightline.editor.ui.internal.pointView");
        
        // Splits the top-left folder so the point view keeps the top 65% and the line view gets
        // the lower 35%.
        IFolderLayout bottomLeftFolder=layout.createFolder("bottomLeft", IPageLayout.BOTTOM, 0.65f, "topLeft");
        bottomLeftFolder.addView("net.jalvivia.flightline.editor.ui.internal.lineView");
        
        // The editor area keeps the top 70% and this folder takes the lower 30%.
        IFolderLayout bottomFolder=layout.createFolder("bottom", IPageLayout.BOTTOM, 0.7f, editorArea);
            bottomFolder.addView("net.jalvivia.udig.project.ui.layerManager");
            bottomFolder.addView("net.jalvivia.udig.project.ui.projectExplorer");    

        // Splits the bottom folder evenly, with the catalog view in the right half.
        IFolderLayout bottomRightFolder=layout.createFolder("bottomRight", IPageLayout.RIGHT, 0.5f, "bottom");
            bottomRightFolder.addView("net.jalvivia.udig.catalog.ui.CatalogView");
    }

}
