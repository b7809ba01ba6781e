/*
 * Overlays two layers with the GeoTools spatial-statistics UnionProcess. Before the overlay, every
 * non-geometry attribute name found in both schemas is renamed with a "primary_" or "secondary_"
 * prefix, so the merged schema has no duplicate columns. In ONLY_IDS join mode, the union result
 * is wrapped in a retyped view that keeps only the geometry column. Renaming copies every feature
 * into an in-memory collection, while layers without shared names are passed through unchanged.
 */
package com.bellalio.sa.analysis.impl;

import com.bellalio.sa.AnalysisException;
import com.bellalio.sa.analysis.DualInputProcessor;
import com.bellalio.sa.option.AttributeJoinMode;
import com.bellalio.sa.option.union.UnionOption;

import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.api.util.ProgressListener;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.store.ReTypingFeatureCollection;
import org.geotools.data.util.DefaultProgressListener;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.process.spatialstatistics.UnionProcess;
import org.locationtech.jts.geom.GeometryFactory;

public class UnionProcessor implements DualInputProcessor<UnionOption> {
    private final GeometryFactory gf;
    public UnionProcessor() {
        this.gf = new GeometryFactory();
    }

    @NotNull
    @Override
    public SimpleFeatureCollection run(@NotNull SimpleFeatureCollection primary,
                                       @NotNull SimpleFeatureCollection secondary,
                                       UnionOption options) throws AnalysisException {
        ProgressListener progressListener = new DefaultProgressListener();

        // Check the overlapping names
        Set<String> overlappingNames = findOverlappingAttributeNames(
                primary.getSchema(), secondary.getSchema());

        // Rename the overlapping names and add the prefixes to avoid duplicated names
        if (!overlappingNames.isEmpty()) {
            // Both sides are renamed with the same name set, so a shared "name" column becomes
            // primary_name and secondary_name.
            primary = renameAttributes(primary, "primary_", overlappingNames);
            secondary = renameAttributes(secondary, "secondary_", overlappingNames);
        }
        SimpleFeatureCollection union = UnionProcess.process(primary, secondary, progressListener);
        // ONLY_IDS keeps no attribute columns, leaving only geometry in the output schema.
        if (options != null && options.attributeJoinMode() == AttributeJoinMode.ONLY_IDS) {
            // The retype uses the union's own geometry name, whatever the two inputs called
            // theirs.
            String geomName = union.getSchema().getGeometryDescriptor().getLocalName();
            // The retyped collection wraps the union result and drops the attribute columns as
            // features are read.
            return new ReTypingFeatureCollection(union, SimpleFeatureTypeBuilder.retype(union.getSchema(), geomName));
        }
        return union;
    }

    /**
     * Names are compared by local name. A primary {geom, id, name} against a secondary {the_geom,
     * name} yields {name}, and only the primary's geometry name is excluded.
     */
    private Set<String> findOverlappingAttributeNames(SimpleFeatureType primaryType, SimpleFeatureType secondaryType) {
        Set<String> overlaps = new HashSet<>();
        for (int i = 0; i < primaryType.getAttributeCount(); i++) {
            String name = primaryType.getDescriptor(i).getLocalName();
            // skip geometry attribute
            if (secondaryType.getDescriptor(name) != null && !name.equals(primaryType.getGeometryDescriptor().getLocalName())) {
                overlaps.add(name);
            }
        }
        return overlaps;
    }

    /**
     * Only each attribute's name and binding are carried into the new type, along with the type
     * name and the CRS.
     */
    private SimpleFeatureCollection renameAttributes(SimpleFeatureCollection collection, String prefix, Set<String> namesToRename) {
        SimpleFeatureType oldType = collection.getSchema();
        String geometryName = oldType.getGeometryDescriptor().getLocalName();

        // Create a new feature type with renamed attributes
        SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
        builder.setName(oldType.getName());
        builder.setCRS(oldType.getCoordinateReferenceSystem());
        for (int i = 0; i < oldType.getAttributeCount(); i++) {
            AttributeDescriptor ad = oldType.getDescriptor(i);
            String oldName = ad.getLocalName();
            Class<?> binding = ad.getType().getBinding();
            String newName;
            if (oldName.equals(geometryName)) {
                newName = oldName; // keep same geometry name
                // The geometry keeps its name and remains the default geometry of the renamed
                // type.
                builder.setDefaultGeometry(oldName);
            } else {
                newName = namesToRename.contains(oldName) ? prefix + oldName : oldName;
            }
            builder.add(newName, binding);
        }
        SimpleFeatureType newType = builder.buildFeatureType();
        SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder(newType);

        // Do transformation
        DefaultFeatureCollection newCollection = new DefaultFeatureCollection();
        try (SimpleFeatureIterator features = collection.features()) {
            while (features.hasNext()) {
                SimpleFeature oldFeature = features.next();
                // Process attributes
                Object[] newValues = new Object[newType.getAttributeCount()];
                // This name mapping must match the schema loop above: a name it produces that is
                // missing from newType gives indexOf -1, and the array write then fails.
                for (int i = 0; i < oldType.getAttributeCount(); i++) {
                    String oldName = oldType.getDescriptor(i).getLocalName();
                    // Map old attribute name to new one
                    String newName;
                    if (oldName.equals(geometryName)) {
                        newName = oldName; // keep same geometry name
                    } else {
                        newName = namesToRename.contains(oldName) ? prefix + oldName : oldName;
                    }

                    int newIndex = newType.indexOf(newName);
                    // Values are read by their position in the old type and placed by name in the
                    // new type.
                    newValues[newIndex] = oldFeature.getAttribute(i);
                }

                // Build new feature with same fid
                SimpleFeature newFeature = featureBuilder.buildFeature(oldFeature.getID(), newValues);
                newCollection.add(newFeature);
            }
        }
        return newCollection;
    }
}
