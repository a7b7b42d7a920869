/* Stand-in for the GIS host's UI API: a tool registered under the extension point
 * net.jalvivia.udig.tool (modalTool or actionTool: id, name, class, categoryId, onToolbar, tooltip).
 * Its action is a radio button activating a modal tool on the manager's map editor, or a push
 * button running an action tool there. */
package net.jalvivia.udig.project.ui.internal.tool.display;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

import net.jalvivia.udig.project.ui.internal.MapEditor;
import net.jalvivia.udig.project.ui.tool.ActionTool;
import net.jalvivia.udig.project.ui.tool.ModalTool;
import net.jalvivia.udig.ui.PlatformGIS;

public class ToolProxy extends ModalItem {
    private final ToolManager manager;
    private final IConfigurationElement element;
    private final boolean modal;
    private Object tool;
    private IAction action;

    ToolProxy(ToolManager manager, IConfigurationElement element) {
        this.manager = manager;
        this.element = element;
        this.modal = "modalTool".equals(element.getName()); //$NON-NLS-1$
        this.id = element.getAttribute("id"); //$NON-NLS-1$
        String n = element.getAttribute("name"); //$NON-NLS-1$
        this.name = n != null ? n : id;
    }

    /** Whether the tool goes on the toolbar (onToolbar="true", the default). */
    public boolean isOnToolbar() {
        String v = element.getAttribute("onToolbar"); //$NON-NLS-1$
        return v == null || Boolean.parseBoolean(v.trim());
    }

    /** The tool object, made from the registered class on first use. */
    public synchronized Object getTool() throws CoreException {
        if (tool == null)
            tool = element.createExecutableExtension("class"); //$NON-NLS-1$
        return tool;
    }

    /** The action if it was made already, else null. */
    synchronized IAction madeAction() {
        return action;
    }

    public synchronized IAction getAction() {
        if (action == null) {
            action = new Action(name, modal ? IAction.AS_RADIO_BUTTON : IAction.AS_PUSH_BUTTON) {
                @Override
                public void run() {
                    if (!modal || isChecked())
                        use();
                }
            };
            action.setId(id);
            String tip = element.getAttribute("tooltip"); //$NON-NLS-1$
            action.setToolTipText(tip != null ? tip : name);
        }
        return action;
    }

    private void use() {
        MapEditor editor = manager.getEditor();
        if (editor == null)
            return;
        try {
            Object t = getTool();
            if (modal) {
                manager.uncheckOthers(this);
                editor.setActiveTool((ModalTool) t);
            }
            else
                ((ActionTool) t).run(editor);
        } catch (CoreException | RuntimeException e) {
            PlatformGIS.log("Tool " + id + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
}
