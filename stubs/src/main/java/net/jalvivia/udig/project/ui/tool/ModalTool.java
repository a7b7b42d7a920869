/* Stand-in for the GIS host's tool API: a tool that, while active, gets the map editor's mouse
 * events (pixel positions on the map) and may draw feedback over the map. */
package net.jalvivia.udig.project.ui.tool;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;

import net.jalvivia.udig.project.ui.internal.MapEditor;

public abstract class ModalTool {
    protected MapEditor editor;

    /** Called by the editor when the tool becomes its active tool (editor) or stops being it (null). */
    public void setEditor(MapEditor editor) {
        this.editor = editor;
    }

    public void mouseDown(MouseEvent e) {
    }

    /** The mouse moved with a button held down. */
    public void mouseDragged(MouseEvent e) {
    }

    public void mouseUp(MouseEvent e) {
    }

    /** Draws over the map after the layers (e.g. a zoom box). */
    public void paint(GC gc) {
    }
}
