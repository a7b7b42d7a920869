/* Stand-in for the GIS host's project API: a layer's style store (key "net.jalvivia.udig.style.sld"
 * holds the layer's Style). */
package net.jalvivia.udig.project;

public interface IStyleBlackboard extends IBlackboard {
    String SLD = "net.jalvivia.udig.style.sld";
}
