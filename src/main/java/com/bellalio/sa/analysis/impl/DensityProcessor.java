package com.bellalio.sa.analysis.impl;

import com.bellalio.sa.option.density.DensityOption;
import com.bellalio.sa.util.RasterUtils;

import javax.validation.constraints.NotNull;

import org.geotools.api.util.ProgressListener;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.util.DefaultProgressListener;
import org.geotools.process.spatialstatistics.KernelDensityProcess;

/**
 * Implementación de la operación de análisis de Densidad (Kernel Density).
 * Genera un ráster de densidad a partir de una capa de entrada,
 * y luego convierte dicho ráster en un vector (SimpleFeatureCollection).
 */
public class DensityProcessor {

    /**
     * The input is not validated here, and any failure escapes as a plain Exception rather than
     * AnalysisException.
     */
    public SimpleFeatureCollection run(@NotNull SimpleFeatureCollection input, @NotNull DensityOption options) throws Exception {
        ProgressListener progressListener = new DefaultProgressListener();
        GridCoverage2D gridCoverage2D = KernelDensityProcess.process(input,
                options.kernelType(),
                options.populationField(),
                options.searchRadius(),
                options.cellSize(),
                options.extent(),
                progressListener);
        // Delegación a RasterUtils con el flag dissolve
        return RasterUtils.classifyAndPolygonize(
                gridCoverage2D,
                options.method(),
                options.numClasses(),
                options.noData(),
                null,
                options.dissolve(),
                null,
                "density_result");
    }
}
