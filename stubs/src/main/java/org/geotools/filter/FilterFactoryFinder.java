/* Stand-in for the feature library's filter API: gives the filter factory. */
package org.geotools.filter;

public final class FilterFactoryFinder {
    private static final FilterFactory FACTORY = new FilterFactoryImpl();

    private FilterFactoryFinder() {
    }

    public static FilterFactory createFilterFactory() {
        return FACTORY;
    }
}
