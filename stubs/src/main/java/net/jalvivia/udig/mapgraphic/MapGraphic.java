/* Stand-in for the GIS host's map-graphic API: a decoration drawn on a map. */
package net.jalvivia.udig.mapgraphic;

public interface MapGraphic {
    void draw(MapGraphicContext context);
}
