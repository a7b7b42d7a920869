/* Stand-in for the feature library's feature API: builds feature types from attribute types. */
package org.geotools.feature;

import org.geotools.factory.FactoryConfigurationError;

public final class FeatureTypeBuilder {
    private FeatureTypeBuilder() {
    }

    /** A feature type whose attributes are in array order. */
    public static FeatureType newFeatureType(AttributeType[] types, String typeName)
            throws FactoryConfigurationError, SchemaException {
        if (typeName == null || typeName.isEmpty()) throw new SchemaException("a feature type needs a name");
        for (int i = 0; i < types.length; i++) {
            for (int j = 0; j < i; j++) {
                if (types[i].getName().equals(types[j].getName())) {
                    throw new SchemaException("attribute " + types[i].getName() + " given twice");
                }
            }
        }
        return new DefaultFeatureType(typeName, types);
    }
}
