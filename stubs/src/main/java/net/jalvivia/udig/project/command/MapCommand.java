/* Stand-in for the GIS host's command API: a command run against a map (the map is set before
 * it runs). */
package net.jalvivia.udig.project.command;

import net.jalvivia.udig.project.internal.Map;

public interface MapCommand extends Command {
    void setMap(Map map);

    Map getMap();
}
