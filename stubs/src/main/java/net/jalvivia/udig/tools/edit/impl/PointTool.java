/* Stand-in for the GIS host's edit-tool API: a tool that makes a point feature per click. */
package net.jalvivia.udig.tools.edit.impl;

import java.util.List;

import net.jalvivia.udig.tools.edit.Behaviour;

public class PointTool {
    public PointTool() {
    }

    protected void initAcceptBehaviours(List<Behaviour> acceptBehaviours) {
    }
}
