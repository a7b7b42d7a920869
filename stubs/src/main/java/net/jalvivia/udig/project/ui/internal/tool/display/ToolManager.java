/* Stand-in for the GIS host's UI API: reads the tools and categories registered under the
 * extension point net.jalvivia.udig.tool and fills a map editor's toolbar with them; the history
 * actions undo and redo the map's undoable commands. The element toolManager names a subclass
 * used in its place. */
package net.jalvivia.udig.project.ui.internal.tool.display;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.IActionBars;

import net.jalvivia.udig.project.ui.internal.MapEditor;
import net.jalvivia.udig.ui.PlatformGIS;

public class ToolManager {
    public static final String EXTENSION_POINT = "net.jalvivia.udig.tool"; //$NON-NLS-1$
    private static final String OTHER = "net.jalvivia.udig.tool.category.other"; //$NON-NLS-1$

    protected List<String> categoryIds = new ArrayList<String>();
    private final java.util.Map<String, ModalToolCategory> modal = new LinkedHashMap<String, ModalToolCategory>();
    private final java.util.Map<String, ActionToolCategory> actions = new LinkedHashMap<String, ActionToolCategory>();
    private MapEditor editor;
    private IAction back, forward;

    public ToolManager() {
        IExtensionRegistry reg = Platform.getExtensionRegistry();
        if (reg == null)
            return;
        IConfigurationElement[] elements = reg.getConfigurationElementsFor(EXTENSION_POINT);
        for (IConfigurationElement e : elements)
            if ("category".equals(e.getName())) //$NON-NLS-1$
                addCategory(e.getAttribute("id")); //$NON-NLS-1$
        for (IConfigurationElement e : elements) {
            boolean isModal = "modalTool".equals(e.getName()); //$NON-NLS-1$
            if (!isModal && !"actionTool".equals(e.getName())) //$NON-NLS-1$
                continue;
            String cat = e.getAttribute("categoryId"); //$NON-NLS-1$
            cat = addCategory(cat != null ? cat : OTHER);
            ToolProxy proxy = new ToolProxy(this, e);
            if (isModal)
                modal.computeIfAbsent(cat, k -> new ModalToolCategory()).items.add(proxy);
            else
                actions.computeIfAbsent(cat, k -> new ActionToolCategory()).items.add(proxy);
        }
    }

    /** The registered manager (element toolManager), else a plain one that shows every tool. */
    public static ToolManager create() {
        IExtensionRegistry reg = Platform.getExtensionRegistry();
        if (reg != null) {
            for (IConfigurationElement e : reg.getConfigurationElementsFor(EXTENSION_POINT)) {
                if (!"toolManager".equals(e.getName())) //$NON-NLS-1$
                    continue;
                try {
                    return (ToolManager) e.createExecutableExtension("class"); //$NON-NLS-1$
                } catch (Exception ex) {
                    PlatformGIS.log("Cannot create the tool manager " + e.getAttribute("class"), ex); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
        return new ToolManager();
    }

    private String addCategory(String id) {
        if (!categoryIds.contains(id))
            categoryIds.add(id);
        return id;
    }

    public MapEditor getEditor() {
        return editor;
    }

    /** The editor whose toolbar this manager fills and whose map the tools work on. */
    public void setEditor(MapEditor editor) {
        this.editor = editor;
    }

    protected ActionToolCategory findActionCategory(String categoryId) {
        return actions.get(categoryId);
    }

    protected ModalToolCategory findModalCategory(String categoryId) {
        return modal.get(categoryId);
    }

    public IAction getBACKWARD_HISTORYAction() {
        if (back == null)
            back = history("Undo", true); //$NON-NLS-1$
        return back;
    }

    public IAction getFORWARD_HISTORYAction() {
        if (forward == null)
            forward = history("Redo", false); //$NON-NLS-1$
        return forward;
    }

    private IAction history(final String name, final boolean undo) {
        Action a = new Action(name) {
            @Override
            public void run() {
                if (editor == null || editor.getMap() == null)
                    return;
                try {
                    if (undo ? editor.getMap().undo() : editor.getMap().redo())
                        editor.redraw();
                } catch (RuntimeException e) {
                    PlatformGIS.log(name + " failed", e); //$NON-NLS-1$
                }
            }
        };
        a.setId("net.jalvivia.udig.history." + name.toLowerCase()); //$NON-NLS-1$
        a.setToolTipText(name + " the last map command"); //$NON-NLS-1$
        return a;
    }

    /** Adds every action tool marked for the toolbar. */
    public void contributeActionTools(IToolBarManager toolBarManager, IActionBars bars) {
        for (String id : categoryIds) {
            ActionToolCategory c = findActionCategory(id);
            if (c != null)
                add(toolBarManager, c.items);
        }
    }

    /** Adds the history actions and every modal tool marked for the toolbar. */
    public void contributeModalTools(IToolBarManager toolBarManager, IActionBars bars) {
        toolBarManager.add(getBACKWARD_HISTORYAction());
        toolBarManager.add(getFORWARD_HISTORYAction());
        for (String id : categoryIds) {
            ModalToolCategory c = findModalCategory(id);
            if (c != null)
                add(toolBarManager, c.items);
        }
    }

    /** Shows the other modal tools as not chosen (one modal tool is active at a time). */
    void uncheckOthers(ToolProxy chosen) {
        for (ModalToolCategory c : modal.values())
            for (ModalItem item : c)
                if (item != chosen && ((ToolProxy) item).madeAction() != null)
                    ((ToolProxy) item).madeAction().setChecked(false);
    }

    private static void add(IToolBarManager toolBarManager, Iterable<ModalItem> items) {
        for (ModalItem item : items)
            if (((ToolProxy) item).isOnToolbar())
                toolBarManager.add(((ToolProxy) item).getAction());
    }
}
