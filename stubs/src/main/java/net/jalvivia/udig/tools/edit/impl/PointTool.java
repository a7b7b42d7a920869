/* Stand-in for the GIS host's edit-tool API: each click makes a new feature of the edit layer's
 * schema at the clicked position, makes it the edit feature and runs the accept behaviours'
 * commands through the map as one undoable step. */
package net.jalvivia.udig.tools.edit.impl;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.events.MouseEvent;
import org.geotools.data.FeatureStore;
import org.geotools.feature.Feature;
import org.geotools.feature.FeatureType;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import net.jalvivia.udig.project.command.AbstractCommand;
import net.jalvivia.udig.project.command.UndoableMapCommand;
import net.jalvivia.udig.project.command.factory.SelectionCommandFactory;
import net.jalvivia.udig.project.internal.EditManager;
import net.jalvivia.udig.project.internal.Layer;
import net.jalvivia.udig.project.internal.Map;
import net.jalvivia.udig.project.ui.internal.MapEditor;
import net.jalvivia.udig.project.ui.tool.ModalTool;
import net.jalvivia.udig.tools.edit.Behaviour;
import net.jalvivia.udig.tools.edit.EditToolHandler;
import net.jalvivia.udig.tools.edit.behaviour.WriteChangesBehaviour;
import net.jalvivia.udig.ui.PlatformGIS;

public class PointTool extends ModalTool {
    private List<Behaviour> acceptBehaviours;

    public PointTool() {
    }

    /** Fills the behaviours run on each new point; by default the point is written to the store. */
    protected void initAcceptBehaviours(List<Behaviour> acceptBehaviours) {
        acceptBehaviours.add(new WriteChangesBehaviour(Point.class));
    }

    @Override
    public void mouseUp(MouseEvent e) {
        if (e.button != 1 || editor == null)
            return;
        try {
            addPoint(editor, e.x, e.y);
        } catch (Exception ex) {
            PlatformGIS.log("Cannot add a point", ex); //$NON-NLS-1$
        }
    }

    private void addPoint(MapEditor editor, int x, int y) throws Exception {
        final Map map = editor.getMap();
        final EditManager em = map.getEditManagerInternal();
        final Layer layer = em.getEditLayer();
        FeatureStore store = layer == null ? null : layer.getResource(FeatureStore.class, null);
        if (store == null)
            return;
        Coordinate c = MapEditor.transform(editor.pixelToWorld(x, y), editor.getCRS(), layer.getCRS());
        FeatureType type = store.getSchema();
        Object[] values = new Object[type.getAttributeCount()];
        for (int i = 0; i < values.length; i++) {
            Class<?> t = type.getAttributeType(i).getType();
            if (Geometry.class.isAssignableFrom(t))
                values[i] = new GeometryFactory().createPoint(c);
            else if (t == String.class)
                values[i] = ""; //$NON-NLS-1$
        }
        final Feature feature = type.create(values);
        final Feature old = em.getEditFeature();
        em.setEditFeature(feature, layer);

        if (acceptBehaviours == null) {
            acceptBehaviours = new ArrayList<Behaviour>();
            initAcceptBehaviours(acceptBehaviours);
        }
        List<UndoableMapCommand> commands = new ArrayList<UndoableMapCommand>();
        commands.add(new EditFeatureCommand(em, feature, old, layer));
        EditToolHandler handler = new EditToolHandler(map);
        for (Behaviour b : acceptBehaviours) {
            UndoableMapCommand command = b.getCommand(handler);
            if (command != null)
                commands.add(command);
        }
        map.sendCommandSync(SelectionCommandFactory.getInstance().createUndoableCompositeCommand(commands));
    }

    /** Makes the new feature the edit feature; undo gives the edit feature from before the click back. */
    private static class EditFeatureCommand extends AbstractCommand implements UndoableMapCommand {
        private final EditManager em;
        private final Feature feature, old;
        private final Layer layer;

        EditFeatureCommand(EditManager em, Feature feature, Feature old, Layer layer) {
            this.em = em;
            this.feature = feature;
            this.old = old;
            this.layer = layer;
        }

        public void run(IProgressMonitor monitor) {
            em.setEditFeature(feature, layer);
        }

        public void rollback(IProgressMonitor monitor) {
            em.setEditFeature(old, layer);
        }
    }
}
