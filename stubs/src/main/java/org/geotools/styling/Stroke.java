/* Stand-in for the feature library's styling API: a line's colour and width, as expressions evaluated per feature. */
package org.geotools.styling;

import org.geotools.filter.Expression;

public interface Stroke {
    /** Evaluates to a colour: a java.awt.Color or a hex string such as "#FF0000". */
    Expression getColor();
    /** Evaluates to a Number. */
    Expression getWidth();
}
