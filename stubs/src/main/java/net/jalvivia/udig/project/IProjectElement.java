/* Stand-in for the GIS host's project API: an element (e.g. a map) of a project. */
package net.jalvivia.udig.project;

public interface IProjectElement {
    String getName();
}
