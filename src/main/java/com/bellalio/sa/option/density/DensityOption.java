package com.bellalio.sa.option.density;

import com.bellalio.sa.option.AnalysisOption;

import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.process.classify.ClassificationMethod;
import org.geotools.process.spatialstatistics.enumeration.KernelType;

/**
 * Configuration options for Density analysis.
 *
 * @param kernelType Type of kernel function for density calculation
 * @param populationField Field containing population or weight values
 * @param cellSize Resolution of the output raster in map units
 * @param searchRadius Search radius for the kernel in map units
 * @param extent Custom output extent for the result raster (optional)
 * @param method Classification method for the output raster
 * @param numClasses Number of classes for the output raster
 * @param noData Value to use for no data cells
 * @param dissolve Whether to dissolve the output features
 */
public record DensityOption(
        KernelType kernelType,
        
        String populationField,
        
		Double cellSize,
        Double searchRadius,
        
        ReferencedEnvelope extent,
        
        ClassificationMethod method,
        
        int numClasses,
        
        Double noData,
        boolean dissolve

) implements AnalysisOption<DensityOption> {
    
    /**
     * Default options with reasonable defaults
     */
    public static final DensityOption DEFAULT = new DensityOption();
    
    /**
     * Create density option with all default parameters
     */
    public DensityOption() {
        // Zero cellSize and searchRadius, an empty populationField and a null extent are stored as
        // given; what they mean is left to the consumer. Five classes with equal interval.
        this(
                KernelType.Quadratic,
                "",
                0.0,
                0.0,
                null,
                ClassificationMethod.EQUAL_INTERVAL,
                5,
                0.0,
                false
        );
    }

    
    /**
     * Get default density options
     */
    public static DensityOption defaultOptions(String inputField) {
        // inputField is ignored; every call returns a new all-default instance rather than
        // DEFAULT.
        return new DensityOption();
    }
}
