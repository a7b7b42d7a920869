/* Stand-in for the GIS host's project API: a named project, a folder holding its maps. */
package net.jalvivia.udig.project.internal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.NullProgressMonitor;

import net.jalvivia.udig.project.IProjectElement;
import net.jalvivia.udig.project.command.Command;

public class Project {
    private final File folder;
    private final List<IProjectElement> elements = new CopyOnWriteArrayList<IProjectElement>();
    private volatile String name;

    public Project(File folder) {
        this.folder = folder;
        String n = folder.getName();
        this.name = n.endsWith(".udig") ? n.substring(0, n.length() - 5) : n;
    }

    public File getFolder() {
        return folder;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<IProjectElement> getElements() {
        return new ArrayList<IProjectElement>(elements);
    }

    public List<IProjectElement> getElementsInternal() {
        return getElements();
    }

    /** Adds the element, replacing one of the same name. */
    public synchronized void addElement(IProjectElement element) {
        for (IProjectElement e : elements)
            if (e.getName().equals(element.getName()))
                elements.remove(e);
        elements.add(element);
    }

    /** Runs the command now. */
    public void sendSync(Command command) {
        try {
            command.run(new NullProgressMonitor());
        } catch (Exception e) {
            throw new RuntimeException("Command " + command.getName() + " failed", e);
        }
    }

    @Override
    public String toString() {
        return "Project[" + name + ", " + folder + "]";
    }
}
