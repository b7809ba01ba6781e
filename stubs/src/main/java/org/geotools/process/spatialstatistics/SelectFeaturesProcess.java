/*
 * Stands in for SelectFeaturesProcess of GeoTools' spatial-statistics add-on, which Maven Central
 * does not serve.
 */
package org.geotools.process.spatialstatistics;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.api.filter.Filter;
import org.geotools.api.util.ProgressListener;
import org.geotools.data.DataUtilities;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;

/**
 * Selects features by a filter, optionally keeping only some of their attributes.
 */
public class SelectFeaturesProcess {

    /**
     * Returns the features that the filter selects, with their ids. When attributes (a
     * comma-separated list of names) is non-blank, only those attributes and the geometry are
     * kept, in the input's order; otherwise all of them.
     */
    public static SimpleFeatureCollection process(SimpleFeatureCollection inputFeatures, Filter filter, String attributes, ProgressListener monitor) {
        SimpleFeatureType outputType = inputFeatures.getSchema();
        if (attributes != null && !attributes.isBlank()) {
            Set<String> names = Arrays.stream(attributes.split(",")).map(String::trim).collect(Collectors.toSet());
            String geometryName = outputType.getGeometryDescriptor().getLocalName();
            List<String> kept = outputType.getAttributeDescriptors().stream()
                    .map(AttributeDescriptor::getLocalName)
                    .filter(name -> name.equals(geometryName) || names.contains(name))
                    .toList();
            outputType = SimpleFeatureTypeBuilder.retype(outputType, kept);
        }
        ListFeatureCollection result = new ListFeatureCollection(outputType);
        for (SimpleFeature feature : DataUtilities.list(inputFeatures)) {
            if (filter.evaluate(feature)) {
                // retype copies the values by name and keeps the feature id
                result.add(SimpleFeatureBuilder.retype(feature, outputType));
            }
        }
        return result;
    }
}
