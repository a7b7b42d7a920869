/* Stand-in for the GIS host's map-graphic API: a decoration drawn on a map (registered under the
 * extension point net.jalvivia.udig.mapgraphic, shown as a layer). */
package net.jalvivia.udig.mapgraphic;

public interface MapGraphic {
    void draw(MapGraphicContext context);
}
