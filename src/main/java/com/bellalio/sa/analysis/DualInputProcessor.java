package com.bellalio.sa.analysis;

import com.bellalio.sa.AnalysisException;
import com.bellalio.sa.option.AnalysisOption;

import org.geotools.data.simple.SimpleFeatureCollection;

/**
 * An interface representing a spatial analysis operation that
 * processes <b>two</b> input {@link SimpleFeatureCollection}s with specific options and produces
 * a single {@link SimpleFeatureCollection} as output.
 *
 * @param <T> The type of {@link AnalysisOption} specific to the operation.
 */
public interface DualInputProcessor<T extends AnalysisOption> {

    /**
     * Executes the spatial analysis operation.
     *
     * @param input  first input {@link SimpleFeatureCollection}.
     * @param layer  second input {@link SimpleFeatureCollection}.
     * @param options Configuration options for the operation.
     * @return The resulting {@link SimpleFeatureCollection} from the operation.
     * @throws AnalysisException if an error occurs during the operation.
     */
    SimpleFeatureCollection run(
            SimpleFeatureCollection input,
            SimpleFeatureCollection layer,
            T options) throws AnalysisException;
}
