/*
 * Stands in for AttributeJoinProcess of GeoTools' spatial-statistics add-on, which Maven Central
 * does not serve.
 */
package org.geotools.process.spatialstatistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geotools.api.data.Join;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.api.feature.type.GeometryDescriptor;
import org.geotools.api.util.ProgressListener;
import org.geotools.data.DataUtilities;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;

/**
 * Joins the attributes of one layer onto another by matching field values.
 */
public class AttributeJoinProcess {

    /**
     * Returns each input feature (id, geometry and CRS kept) followed by the non-geometry
     * attributes of the first join feature whose joinField value equals its inputField value,
     * compared as text. The join field is not repeated, and a join attribute whose name the input
     * already has gets the prefix "join_". INNER keeps only matched input features; OUTER keeps
     * them all, with nulls where nothing matched.
     */
    public static SimpleFeatureCollection process(SimpleFeatureCollection inputFeatures, String inputField, SimpleFeatureCollection joinFeatures, String joinField, Join.Type joinType, ProgressListener monitor) {
        SimpleFeatureType inputType = inputFeatures.getSchema();
        SimpleFeatureTypeBuilder typeBuilder = new SimpleFeatureTypeBuilder();
        typeBuilder.init(inputType);
        List<String> joinedNames = new ArrayList<>();
        for (AttributeDescriptor descriptor : joinFeatures.getSchema().getAttributeDescriptors()) {
            String name = descriptor.getLocalName();
            if (descriptor instanceof GeometryDescriptor || name.equals(joinField)) {
                continue;
            }
            joinedNames.add(name);
            String outputName = inputType.getDescriptor(name) == null ? name : "join_" + name;
            typeBuilder.add(outputName, descriptor.getType().getBinding());
        }
        SimpleFeatureBuilder builder = new SimpleFeatureBuilder(typeBuilder.buildFeatureType());

        // The first join feature of each key wins; null keys never match
        Map<String, SimpleFeature> joinByKey = new HashMap<>();
        for (SimpleFeature joinFeature : DataUtilities.list(joinFeatures)) {
            Object key = joinFeature.getAttribute(joinField);
            if (key != null) {
                joinByKey.putIfAbsent(key.toString(), joinFeature);
            }
        }

        ListFeatureCollection result = new ListFeatureCollection(builder.getFeatureType());
        for (SimpleFeature feature : DataUtilities.list(inputFeatures)) {
            Object key = feature.getAttribute(inputField);
            SimpleFeature match = key == null ? null : joinByKey.get(key.toString());
            if (match == null && joinType == Join.Type.INNER) {
                continue;
            }
            builder.addAll(feature.getAttributes());
            for (String name : joinedNames) {
                builder.add(match == null ? null : match.getAttribute(name));
            }
            result.add(builder.buildFeature(feature.getID()));
        }
        return result;
    }
}
