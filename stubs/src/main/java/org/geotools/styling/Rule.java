/* Stand-in for the feature library's styling API: symbolizers applied to the features a filter selects. */
package org.geotools.styling;

import org.geotools.filter.Filter;

public interface Rule {
    Symbolizer[] getSymbolizers();
    /** The filter, or null (all features). */
    Filter getFilter();
    void setFilter(Filter filter);
    /** Whether this rule applies only to features that no other rule of its style matched. */
    boolean isElseFilter();
    void setIsElseFilter(boolean elseFilter);
}
