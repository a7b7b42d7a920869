/* Stand-in for the feature library's filter API: base class for filters. */
package org.geotools.filter;

import org.geotools.feature.Feature;

public abstract class AbstractFilterImpl implements Filter {
    protected AbstractFilterImpl() {
    }

    public abstract boolean contains(Feature feature);

    public void accept(FilterVisitor visitor) {
        visitor.visit(this);
    }

    public Filter not() {
        final Filter negated = this;
        return new AbstractFilterImpl() {
            public boolean contains(Feature feature) {
                return !negated.contains(feature);
            }
        };
    }
}
