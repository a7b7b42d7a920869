/* Stand-in for the GIS host's project API: the known projects. */
package net.jalvivia.udig.project.internal;

public interface ProjectRegistry {
    /** The project kept in the folder at this path (made when missing). */
    Project getProject(String path);
}
