/* Stand-in for the GIS host's project API: a map's edit state (edit feature and layer). */
package net.jalvivia.udig.project;

import org.geotools.feature.Feature;

public interface IEditManager {
    Feature getEditFeature();

    ILayer getEditLayer();

    void addListener(IEditManagerListener listener);

    void removeListener(IEditManagerListener listener);
}
