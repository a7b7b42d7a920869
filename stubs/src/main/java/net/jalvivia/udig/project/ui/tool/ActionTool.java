/* Stand-in for the GIS host's tool API: a tool that does one thing on a map editor when chosen. */
package net.jalvivia.udig.project.ui.tool;

import net.jalvivia.udig.project.ui.internal.MapEditor;

public interface ActionTool {
    void run(MapEditor editor);
}
