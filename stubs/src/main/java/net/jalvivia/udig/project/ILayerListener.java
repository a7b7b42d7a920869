/* Stand-in for the GIS host's project API: told about changes of a layer. */
package net.jalvivia.udig.project;

public interface ILayerListener {
    void refresh(LayerEvent event);
}
