/*
 * Runs a local hot-spot statistic on one feature collection and returns the collection that the
 * chosen GeoTools process produces. The input is first passed through the shared geometry check
 * and the attribute check for the analysed field. The model option selects the process: Getis-Ord
 * Gi* takes the first branch, and every other model value falls through to Local Moran's I. Both
 * processes receive the same field, spatial concept, distance method, standardization and search
 * distance, and differ only in the seventh flag.
 */
package com.bellalio.sa.analysis.impl;

import com.bellalio.sa.AnalysisException;
import com.bellalio.sa.analysis.SingleInputProcessor;
import com.bellalio.sa.model.HotspotModel;
import com.bellalio.sa.option.hotspot.HotspotOption;
import com.bellalio.sa.util.FeatureValidationUtils;
import com.bellalio.sa.util.GeometryUtils;

import org.geotools.api.util.ProgressListener;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.util.DefaultProgressListener;
import org.geotools.process.spatialstatistics.LocalGStatisticsProcess;
import org.geotools.process.spatialstatistics.LocalMoransIProcess;

public class HotSpotProcessor implements SingleInputProcessor<HotspotOption> {

    @Override
    public SimpleFeatureCollection run(
            final SimpleFeatureCollection input,
            final HotspotOption options
    ) throws AnalysisException {
        try {
            GeometryUtils.validateNotGeometryCollection(input);
            FeatureValidationUtils.validateAttributeExists(input, options.inputField());

            // A new listener is made for each run, and nothing reads its state after the process
            // returns.
            ProgressListener progressListener = new DefaultProgressListener();

            // Only GETIS_ORD_GI_STAR is tested for, so any other model, present or future, runs
            // Moran's I.
            if (options.model().equals(HotspotModel.GETIS_ORD_GI_STAR)) {
                return LocalGStatisticsProcess.process(
                        input,
                        options.inputField(),
                        options.spatialConcept(),
                        options.distanceMethod(),
                        options.standardization(),
                        options.searchDistance(),
                        true,
                        progressListener);
            }

            return LocalMoransIProcess.process(
                    input,
                    options.inputField(),
                    options.spatialConcept(),
                    options.distanceMethod(),
                    options.standardization(),
                    options.searchDistance(),
                    false,
                    progressListener);
        } catch (Exception e) {
            // Every failure in the block, including the two validation calls and a null model, is
            // rethrown as AnalysisException with the cause's message, which may be null.
            throw new AnalysisException(e.getMessage(), e);
        }
    }

}
