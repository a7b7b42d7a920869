/* Stand-in for the feature library's styling API: a graphic taken from an image. */
package org.geotools.styling;

public interface ExternalGraphic extends Symbol {
}
