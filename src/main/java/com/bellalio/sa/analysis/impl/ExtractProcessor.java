/*
 * Selects features from one layer with a filter and an optional list of attributes to keep. It
 * checks the layer type and the attribute names, then delegates the selection to
 * SelectFeaturesProcess.
 */
package com.bellalio.sa.analysis.impl;

import com.bellalio.sa.AnalysisException;
import com.bellalio.sa.analysis.SingleInputProcessor;
import com.bellalio.sa.option.extract.ExtractOption;
import com.bellalio.sa.util.FeatureValidationUtils;
import com.bellalio.sa.util.GeometryUtils;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.geotools.api.util.ProgressListener;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.util.DefaultProgressListener;
import org.geotools.process.spatialstatistics.SelectFeaturesProcess;

public class ExtractProcessor implements SingleInputProcessor<@NotNull ExtractOption> {

    @Override
    public SimpleFeatureCollection run(SimpleFeatureCollection input, @NotNull ExtractOption options) throws AnalysisException {
        try {
            GeometryUtils.validateNotGeometryCollection(input);

            String attributeNamesRaw = options.attributeNames();

            Set<String> attributeNames = null;
            // For example " a, b ,,c" becomes the set {a, b, c}, and a string of only commas
            // yields an empty set, which still goes to validation. The set is used only for this
            // check, and SelectFeaturesProcess receives the raw string.
            if (attributeNamesRaw != null && !attributeNamesRaw.isEmpty()) {
                // Split the raw string, trim whitespace, and filter out any empty names.
                attributeNames = Arrays.stream(attributeNamesRaw.split(",")).map(String::trim).filter(s -> !s.isEmpty()) // Elimina cualquier nombre vacío o solo con espacios
                        .collect(Collectors.toSet());

                FeatureValidationUtils.validateAttributesExist(input, attributeNames);
            }

            ProgressListener progressListener = new DefaultProgressListener();
            return SelectFeaturesProcess.process(input, options.filter(), options.attributeNames(), progressListener);
        } catch (Exception e) {
            // Every failure is rewrapped with the same message, including AnalysisException from
            // the validators.
            throw new AnalysisException(e.getMessage(), e);
        }
    }

}
