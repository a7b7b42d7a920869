/* Stand-in for the feature library's factory API: a factory could not be set up. */
package org.geotools.factory;

public class FactoryConfigurationError extends Error {
    private static final long serialVersionUID = 1L;
}
