/* Stand-in for the geo-referencing API: a coordinate reference system. */
package org.opengis.referencing.crs;

import org.opengis.referencing.Identifier;

public interface CoordinateReferenceSystem {
    Identifier getName();
    /** Well-known text of this system (as written to a .prj file). */
    String toWKT();
}
