/* Stand-in for the GIS host's UI API: told when a chooser is confirmed or closed. */
package net.jalvivia.udig.ui;

public interface Controller {
    void handleClose();

    void handleOk();
}
