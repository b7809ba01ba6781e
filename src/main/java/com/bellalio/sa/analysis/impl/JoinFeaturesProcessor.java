/*
 * Joins attributes from a second feature layer onto an input layer by matching a column in each,
 * and returns the result of GeoTools' AttributeJoinProcess. Both collections and the options must
 * be present and non-empty, and the input passes the shared geometry check. For an OUTER join the
 * join layer is also checked, and its geometry binding must be compatible with the input's. The
 * join itself uses the input column, the join column and the join type from the options.
 */
package com.bellalio.sa.analysis.impl;

import com.bellalio.sa.AnalysisException;
import com.bellalio.sa.analysis.DualInputProcessor;
import com.bellalio.sa.option.joinFeatures.JoinFeaturesOption;
import com.bellalio.sa.util.GeometryUtils;

import javax.validation.constraints.NotNull;

import org.geotools.api.data.Join;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.util.ProgressListener;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.util.DefaultProgressListener;
import org.geotools.process.spatialstatistics.AttributeJoinProcess;

public class JoinFeaturesProcessor implements DualInputProcessor<@NotNull JoinFeaturesOption> {

    @Override
    public SimpleFeatureCollection run(
            final SimpleFeatureCollection input,
            final SimpleFeatureCollection joinLayer,
            final @NotNull JoinFeaturesOption options
    ) throws AnalysisException {
        // The annotation does not prevent nulls at run time, so null or empty collections are
        // rejected before the process is called.
        if (input == null || input.isEmpty()) {
            throw new AnalysisException("Target feature collection is null or empty.");
        }
        if (joinLayer == null || joinLayer.isEmpty()) {
            throw new AnalysisException("Join feature collection is null or empty.");
        }
        if (options == null) {
            throw new AnalysisException("Join Features options must not be null.");
        }
        GeometryUtils.validateNotGeometryCollection(input);

        // Only the OUTER type inspects the join layer's geometry. For any other join type, the
        // join layer's geometry is neither checked nor compared.
        if (options.joinType().equals(Join.Type.OUTER)) {
            GeometryUtils.validateNotGeometryCollection(joinLayer);

            Class<?> inputGeomType = input.getSchema()
                    .getGeometryDescriptor()
                    .getType()
                    .getBinding();

            Class<?> joinLayerGeomType = joinLayer.getSchema()
                    .getGeometryDescriptor()
                    .getType()
                    .getBinding();

            // Compatibility is decided by GeometryUtils.areCompatibleGeometryTypes on the two
            // schema bindings, and the error names both simple class names.
            if (!GeometryUtils.areCompatibleGeometryTypes(inputGeomType, joinLayerGeomType)) {
                throw new AnalysisException(
                        "Incompatible geometry types: " + inputGeomType.getSimpleName() + " vs. " + joinLayerGeomType.getSimpleName()
                );
            }
        }

        ProgressListener progressListener = new DefaultProgressListener();

        // Unlike the other checks, exceptions thrown by the process are not wrapped and reach the
        // caller as they are.
        return AttributeJoinProcess.process(
                input,
                options.inputColumn(),
                joinLayer,
                options.joinColumn(),
                options.joinType(),
                progressListener);
    }
}
