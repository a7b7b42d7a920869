/* Stand-in for the GIS host's project API: a map of a project (layers, edit manager, viewport,
 * render manager, command history) and its .umap file, a java.util.Properties text:
 * type=map, name, layers=<n>, layer.<i>=<resource URL>. */
package net.jalvivia.udig.project.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.NullProgressMonitor;

import net.jalvivia.udig.catalog.CatalogPlugin;
import net.jalvivia.udig.catalog.IGeoResource;
import net.jalvivia.udig.catalog.URLUtils;
import net.jalvivia.udig.project.ILayer;
import net.jalvivia.udig.project.IMap;
import net.jalvivia.udig.project.IProjectElement;
import net.jalvivia.udig.project.command.MapCommand;
import net.jalvivia.udig.project.command.UndoableMapCommand;

public class Map implements IMap {
    private final String name;
    private final Project project;
    private final List<Layer> layers = new CopyOnWriteArrayList<Layer>();
    private final RenderManager renderManager = new RenderManager();
    private final ViewportModel viewportModel = new ViewportModel(this);
    private final EditManager editManager = new EditManager(this);
    private final Deque<UndoableMapCommand> undo = new ArrayDeque<UndoableMapCommand>();
    private final Deque<UndoableMapCommand> redo = new ArrayDeque<UndoableMapCommand>();
    private File file;

    public Map(String name, Project project) {
        this.name = name;
        this.project = project;
    }

    public String getName() {
        return name;
    }

    /** The .umap file of the map, null until saved or loaded. */
    public File getFile() {
        return file;
    }

    public List<ILayer> getMapLayers() {
        return new ArrayList<ILayer>(layers);
    }

    /** The layers in drawing order (a live, copy-on-write list). */
    public List<Layer> getLayersInternal() {
        return layers;
    }

    /**
     * Adds a layer for each resource not already shown, from the index on (clamped to the layer
     * count); saves the map when it has a file and asks for a redraw.
     */
    public List<Layer> addLayers(Collection<? extends IGeoResource> resources, int index) {
        List<Layer> added = new ArrayList<Layer>();
        synchronized (this) {
            int i = Math.max(0, Math.min(index, layers.size()));
            for (IGeoResource r : resources) {
                if (r == null || findLayer(r.getIdentifier()) != null)
                    continue;
                Layer l = new Layer(this, r);
                layers.add(i++, l);
                added.add(l);
            }
        }
        changed();
        return added;
    }

    public void removeLayer(ILayer layer) {
        if (!layers.remove(layer))
            return;
        ((Layer) layer).dispose();
        editManager.layerRemoved(layer);
        changed();
    }

    /** The layer whose resource has this identifier, or null. */
    public Layer findLayer(URL id) {
        for (Layer l : layers)
            if (URLUtils.key(l.getID()).equals(URLUtils.key(id)))
                return l;
        return null;
    }

    private void changed() {
        if (file != null) {
            try {
                save();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        renderManager.refresh(null, null);
    }

    public RenderManager getRenderManager() {
        return renderManager;
    }

    public ViewportModel getViewportModel() {
        return viewportModel;
    }

    public ViewportModel getViewportModelInternal() {
        return viewportModel;
    }

    public EditManager getEditManager() {
        return editManager;
    }

    public EditManager getEditManagerInternal() {
        return editManager;
    }

    /** Runs the command now; an undoable one goes onto the undo history (and clears redo). */
    public void sendCommandSync(MapCommand command) {
        command.setMap(this);
        try {
            command.run(new NullProgressMonitor());
        } catch (Exception e) {
            throw new RuntimeException("Command " + command.getName() + " failed", e);
        }
        if (command instanceof UndoableMapCommand) {
            synchronized (this) {
                undo.push((UndoableMapCommand) command);
                redo.clear();
            }
        }
    }

    /** Rolls back the last undoable command; false when there is none. */
    public boolean undo() {
        UndoableMapCommand c;
        synchronized (this) {
            if (undo.isEmpty())
                return false;
            c = undo.pop();
        }
        try {
            c.rollback(new NullProgressMonitor());
        } catch (Exception e) {
            throw new RuntimeException("Undo of " + c.getName() + " failed", e);
        }
        synchronized (this) {
            redo.push(c);
        }
        return true;
    }

    /** Runs the last undone command again; false when there is none. */
    public boolean redo() {
        UndoableMapCommand c;
        synchronized (this) {
            if (redo.isEmpty())
                return false;
            c = redo.pop();
        }
        try {
            c.run(new NullProgressMonitor());
        } catch (Exception e) {
            throw new RuntimeException("Redo of " + c.getName() + " failed", e);
        }
        synchronized (this) {
            undo.push(c);
        }
        return true;
    }

    /** Writes the map as <name>.umap into its project's folder (or to its file). */
    public synchronized void save() throws IOException {
        if (file == null)
            file = new File(project.getFolder(), name.replaceAll("[\\\\/:*?\"<>|]", "_") + ".umap");
        Properties p = new Properties();
        p.setProperty("type", "map");
        p.setProperty("name", name);
        p.setProperty("layers", Integer.toString(layers.size()));
        for (int i = 0; i < layers.size(); i++)
            p.setProperty("layer." + i, layers.get(i).getID().toExternalForm());
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, "map");
        }
    }

    /**
     * Reads a .umap file into a map of the project (the project's map of that file when it already
     * holds one). Layers whose resource cannot be found are left out.
     *
     * @throws IOException when the file cannot be read or is not a map
     */
    public static Map load(URL url, Project project) throws IOException {
        File f = URLUtils.urlToFile(url).getAbsoluteFile();
        for (IProjectElement e : project.getElements())
            if (e instanceof Map && f.equals(((Map) e).getFile()))
                return (Map) e;
        if (f.length() > 1 << 20)
            throw new IOException(f + " is not a map file");
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IllegalArgumentException e) {
            throw new IOException(f + " is not a map file", e);
        }
        String name = p.getProperty("name");
        if (!"map".equals(p.getProperty("type")) || name == null || p.getProperty("layers") == null)
            throw new IOException(f + " is not a map file");
        int n;
        try {
            n = Integer.parseInt(p.getProperty("layers").trim());
        } catch (NumberFormatException e) {
            throw new IOException(f + " is not a map file", e);
        }
        List<IGeoResource> resources = new ArrayList<IGeoResource>();
        for (int i = 0; i < n; i++) {
            String id = p.getProperty("layer." + i);
            IGeoResource r = id == null ? null : CatalogPlugin.getDefault().findResource(new URL(id));
            if (r != null)
                resources.add(r);
        }
        Map map = new Map(name, project);
        map.addLayers(resources, 0);
        map.file = f;
        project.addElement(map);
        return map;
    }

    @Override
    public String toString() {
        return "Map[" + name + "]";
    }
}
