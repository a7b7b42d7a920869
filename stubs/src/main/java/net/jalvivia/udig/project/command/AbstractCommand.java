/* Stand-in for the GIS host's command API: keeps the map a command runs against. */
package net.jalvivia.udig.project.command;

import net.jalvivia.udig.project.internal.Map;

public abstract class AbstractCommand implements MapCommand {
    private Map map;

    public void setMap(Map map) {
        this.map = map;
    }

    public Map getMap() {
        return map;
    }

    public String getName() {
        return getClass().getSimpleName();
    }
}
