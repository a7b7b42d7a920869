/* Stand-in for the GIS host's edit-tool API: one step of an edit tool's behaviour. */
package net.jalvivia.udig.tools.edit;

public interface Behaviour {
}
