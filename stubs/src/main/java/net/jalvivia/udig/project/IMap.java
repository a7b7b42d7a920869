/* Stand-in for the GIS host's project API: a map, an ordered list of layers. */
package net.jalvivia.udig.project;

import java.util.List;

public interface IMap extends IProjectElement {
    /** The layers in drawing order (index 0 is drawn first). */
    List<ILayer> getMapLayers();

    IRenderManager getRenderManager();

    IViewportModel getViewportModel();

    IEditManager getEditManager();
}
