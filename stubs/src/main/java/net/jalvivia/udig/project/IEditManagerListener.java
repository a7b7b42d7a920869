/* Stand-in for the GIS host's project API: told about edit-state changes. */
package net.jalvivia.udig.project;

public interface IEditManagerListener {
    void changed(EditManagerEvent event);
}
