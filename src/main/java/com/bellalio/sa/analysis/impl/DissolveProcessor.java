/*
 * Merges features of one layer that share a dissolve field value. It first rejects layers of
 * geometry collections and checks that the dissolve and statistics fields exist, then
 * DissolveProcess does the merge and its result is returned directly.
 */
package com.bellalio.sa.analysis.impl;

import com.bellalio.sa.AnalysisException;
import com.bellalio.sa.analysis.SingleInputProcessor;
import com.bellalio.sa.option.dissolve.DissolveOption;
import com.bellalio.sa.util.FeatureValidationUtils;
import com.bellalio.sa.util.GeometryUtils;

import javax.validation.constraints.NotNull;

import org.geotools.api.util.ProgressListener;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.util.DefaultProgressListener;
import org.geotools.process.spatialstatistics.DissolveProcess;

public class DissolveProcessor implements SingleInputProcessor<@NotNull DissolveOption> {

    @Override
    public SimpleFeatureCollection run(@NotNull SimpleFeatureCollection input, @NotNull DissolveOption options) throws AnalysisException {
        GeometryUtils.validateNotGeometryCollection(input);
        // Runs after the geometry check, so a collection-typed layer fails before its field names
        // are examined.
        FeatureValidationUtils.validateStatisticsFields(input, options.dissolveField(), options.statisticsFields());

        ProgressListener progressListener = new DefaultProgressListener();
        // useMultiPart is passed through unchanged to DissolveProcess.
        return DissolveProcess.process(
                input,
                options.dissolveField(),
                options.statisticsFields(),
                options.useMultiPart(),
                progressListener
        );
    }
}
