/* Stand-in for the feature library's styling API: any symbol of a graphic. */
package org.geotools.styling;

public interface Symbol {
}
