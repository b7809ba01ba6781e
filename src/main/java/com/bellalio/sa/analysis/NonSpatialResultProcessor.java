package com.bellalio.sa.analysis;

import com.bellalio.sa.AnalysisException;
import com.bellalio.sa.option.AnalysisOption;

import javax.validation.constraints.NotNull;

import org.geotools.data.simple.SimpleFeatureCollection;

/**
 * An interface representing a spatial analysis operation that
 * processes <b>one</b> input {@link SimpleFeatureCollection} with specific options and produces
 * a non spatial object as output.
 *
 * @param <T> The type of {@link AnalysisOption} specific to the operation.
 * @param <R> The type of the result produced by the operation.
 */
public interface NonSpatialResultProcessor<@NotNull T extends AnalysisOption, @NotNull R> {

    /**
     * Executes the spatial analysis operation.
     *
     * @param input  The primary input {@link SimpleFeatureCollection}.
     * @param options Configuration options for the operation.
     * @return The non spatial result of the operation.
     * @throws AnalysisException if an error occurs during the operation.
     */
    @NotNull R run(
            @NotNull SimpleFeatureCollection input,
            @NotNull T options) throws AnalysisException;
}
