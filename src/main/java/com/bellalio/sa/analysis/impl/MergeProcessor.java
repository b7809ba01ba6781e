/*
 * Appends the features of two layers into one collection under a schema built from both. The flow
 * is: validate the inputs, build a secondary-to-primary CRS transform, require compatible geometry
 * bindings, build the output schema, then copy primary features followed by secondary features.
 * The field mappings rename input columns to output names. The schema builder and the per-input
 * copy both read them, so a mapped output name must be inverted back to each input's own column.
 * When the output geometry class is a multi type, every copied geometry is converted to it, and an
 * optional column records which input each feature came from.
 */
package com.bellalio.sa.analysis.impl;

import com.bellalio.sa.AnalysisException;
import com.bellalio.sa.analysis.DualInputProcessor;
import com.bellalio.sa.option.merge.MergeOption;
import com.bellalio.sa.option.merge.MergeSource;
import com.bellalio.sa.util.CRSUtils;
import com.bellalio.sa.util.GeometryUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.validation.constraints.NotNull;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.api.feature.type.GeometryDescriptor;
import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.operation.MathTransform;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.geometry.jts.JTS;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;

public class MergeProcessor implements DualInputProcessor<@NotNull MergeOption> {
    
    @Override
    @NotNull
    public SimpleFeatureCollection run(
            @NotNull final SimpleFeatureCollection primary,
            @NotNull final SimpleFeatureCollection secondary,
            @NotNull final MergeOption options
    ) throws AnalysisException {
        if (primary == null || primary.isEmpty()) {
            throw new AnalysisException("Primary input feature collection is null or empty.");
        }
        if (secondary == null || secondary.isEmpty()) {
            throw new AnalysisException("Secondary input feature collection is null or empty.");
        }
        if (options == null) {
            throw new AnalysisException("Merge options must not be null.");
        }
        GeometryUtils.validateNotGeometryCollection(primary);
        GeometryUtils.validateNotGeometryCollection(secondary);

        // A null or identity transform is not applied, so secondary coordinates are then copied as
        // read.
        MathTransform transform = null;
        try {
            transform = CRSUtils.createTransform(secondary, primary);
        } catch (FactoryException e) {
            throw new AnalysisException("Failed to create CRS transform", e);
        }
        boolean shouldTransform = transform != null && !transform.isIdentity();

        SimpleFeatureType primarySchema = primary.getSchema();
        SimpleFeatureType secondarySchema = secondary.getSchema();

        Class<?> primaryGeomType = primarySchema.getGeometryDescriptor().getType().getBinding();
        Class<?> secondaryGeomType = secondarySchema.getGeometryDescriptor().getType().getBinding();
        
        if (!GeometryUtils.areCompatibleGeometryTypes(primaryGeomType, secondaryGeomType)) {
            throw new AnalysisException(
                "Incompatible geometry types: " + primaryGeomType.getSimpleName() + 
                " vs. " + secondaryGeomType.getSimpleName()
            );
        }

        SimpleFeatureType outputSchema = buildOutputSchema(primarySchema, secondarySchema, options);
        // True when the output geometry binding is one of the three multi classes. Every copied
        // geometry is then converted to that class.
        boolean unifyToMulti = isMultiGeometryType(outputSchema);

        DefaultFeatureCollection mergedCollection = new DefaultFeatureCollection();
        
        // The primary is copied first and never transformed, because the output CRS is the
        // primary's.
        processInput(primary, options, mergedCollection, outputSchema, MergeSource.PRIMARY, null, unifyToMulti);
        processInput(secondary, options, mergedCollection, outputSchema, MergeSource.SECONDARY, 
                    shouldTransform ? transform : null, unifyToMulti);

        return mergedCollection;
    }

    /**
     * The geometry column comes first, named after the primary's geometry column and typed by
     * GeometryUtils.unifyToMultiGeometry over both bindings. The added set keeps each mapped
     * output name once, so the first descriptor seen decides its binding.
     */
    @NotNull
    private SimpleFeatureType buildOutputSchema(
            @NotNull SimpleFeatureType primarySchema,
            @NotNull SimpleFeatureType secondarySchema,
            @NotNull MergeOption options
    ) throws AnalysisException {
        Map<String, String> fieldMappings = options.fieldMappings();

        SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
        builder.setName("merge_result");
        builder.setCRS(primarySchema.getCoordinateReferenceSystem());

        String geomName = primarySchema.getGeometryDescriptor().getLocalName();
        Class<?> geomType = GeometryUtils.unifyToMultiGeometry(
            primarySchema.getGeometryDescriptor().getType().getBinding(),
            secondarySchema.getGeometryDescriptor().getType().getBinding()
        );
        builder.add(geomName, geomType);

        Set<String> added = new HashSet<>();
        boolean isUnion = options.unionFields();
        
        Consumer<AttributeDescriptor> addAttribute = descriptor -> {
            String original = descriptor.getLocalName();
            // Either input's default geometry is already handled, whatever its column name.
            if (original.equals(geomName) || descriptor.equals(secondarySchema.getGeometryDescriptor())) return;
            
            String mapped = fieldMappings.getOrDefault(original, original);
            if (added.add(mapped)) {
                builder.add(mapped, descriptor.getType().getBinding());
            }
        };

        // In union mode every non-geometry field of both inputs is kept, with primary fields
        // first.
        if (isUnion) {
            primarySchema.getAttributeDescriptors().forEach(addAttribute);
            secondarySchema.getAttributeDescriptors().forEach(addAttribute);
        } else {
            // Otherwise only primary fields whose name and binding both match a secondary field
            // are kept. For example, primary {id: Integer, name: String} and secondary {id: Long,
            // name: String} keep only name.
            for (AttributeDescriptor pDesc : primarySchema.getAttributeDescriptors()) {
                if (pDesc.getLocalName().equals(geomName)) continue;
                
                for (AttributeDescriptor sDesc : secondarySchema.getAttributeDescriptors()) {
                    if (pDesc.getLocalName().equals(sDesc.getLocalName()) &&
                        pDesc.getType().getBinding().equals(sDesc.getType().getBinding())) {
                        addAttribute.accept(pDesc);
                        break;
                    }
                }
            }
        }

        // The source column is refused if its name is already an output name or a column of either
        // input, so its values cannot collide with copied data.
        if (options.addSourceField()) {
            if (added.contains(MergeSource.FIELD_NAME) || 
                primarySchema.getDescriptor(MergeSource.FIELD_NAME) != null ||
                secondarySchema.getDescriptor(MergeSource.FIELD_NAME) != null) {
                throw new AnalysisException(
                    "Cannot add source field: field 'Source' already exists in schema."
                );
            }
            builder.add(MergeSource.FIELD_NAME, String.class);
        }

        return builder.buildFeatureType();
    }

    private void processInput(
            @NotNull SimpleFeatureCollection input,
            @NotNull MergeOption options,
            @NotNull DefaultFeatureCollection output,
            @NotNull SimpleFeatureType outputSchema,
            @NotNull MergeSource source,
            MathTransform transform,
            boolean unifyToMulti
    ) throws AnalysisException {
        // Output names with no mapping fall back to the same name in this input.
        Map<String, String> fieldMappings = options.fieldMappings();
        Map<String, String> reverseMappings = new HashMap<>();
        
        // Only this input's own fields are inverted, so each input reads a mapped output name from
        // its own field that maps to it.
        fieldMappings.forEach((k, v) -> {
            if (input.getSchema().getDescriptor(k) != null) reverseMappings.put(v, k);
        });

        try (SimpleFeatureIterator it = input.features()) {
            while (it.hasNext()) {
                SimpleFeature feature = it.next();
                // A fresh builder for each feature keeps every feature built only from this
                // feature's values.
                SimpleFeatureBuilder builder = new SimpleFeatureBuilder(outputSchema);

                for (AttributeDescriptor outAttr : outputSchema.getAttributeDescriptors()) {
                    String outName = outAttr.getLocalName();
                    // The source column is not read from the input. It is filled from the source
                    // label below.
                    if (outName.equals(MergeSource.FIELD_NAME)) continue;
                    
                    String inputName = reverseMappings.getOrDefault(outName, outName);
                    // The input's geometry column may be named differently from the output's
                    Object value = outAttr instanceof GeometryDescriptor
                            ? feature.getDefaultGeometry()
                            : feature.getAttribute(inputName);

                    // Only geometry values are transformed and unified. The secondary's geometry
                    // is transformed here, while primary geometry passes with a null transform.
                    if (value instanceof Geometry geom) {
                        if (transform != null) {
                            try {
                                geom = JTS.transform(geom, transform);
                            } catch (Exception e) {
                                throw new AnalysisException("Geometry transform failed", e);
                            }
                        }
                        if (unifyToMulti) {
                            geom = GeometryUtils.toMultiGeometryIfNeeded(
                                geom,
                                outputSchema.getGeometryDescriptor().getType().getBinding()
                            );
                        }
                        value = geom;
                    }
                    builder.set(outName, value);
                }

                if (options.addSourceField()) {
                    builder.set(MergeSource.FIELD_NAME, source.label());
                }

                // A null id lets the builder assign a new feature id, so ids from the two inputs
                // do not clash in the output.
                output.add(builder.buildFeature(null));
            }
        } catch (Exception e) {
            // Every failure while copying, including the AnalysisException from a failed
            // transform, is wrapped again with this message.
            throw new AnalysisException("Error processing input for merge", e);
        }
    }

    /**
     * Compares the schema's geometry binding against exactly MultiPolygon, MultiLineString and
     * MultiPoint. A binding such as Geometry returns false.
     */
    private boolean isMultiGeometryType(@NotNull SimpleFeatureType schema) {
        Class<?> geomType = schema.getGeometryDescriptor().getType().getBinding();
        return MultiPolygon.class.equals(geomType) ||
               MultiLineString.class.equals(geomType) ||
               MultiPoint.class.equals(geomType);
    }
}
