package com.bellalio.sa.option.intersect;

import com.bellalio.sa.option.AnalysisOption;
import com.bellalio.sa.option.AttributeJoinMode;
import com.bellalio.sa.option.OutputGeometryType;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

/**
 * Configuration options for intersect analysis.
 *
 * @param attributeJoinMode Determine which attributes to join
 * @param outputType Determine the geometry type of output features
 * @param tolerance Tolerance for geometry intersection
 */
public record IntersectOption(
        @NotNull AttributeJoinMode attributeJoinMode,
        
        @NotNull OutputGeometryType outputType,
        
        @Min(0)
        double tolerance
) implements AnalysisOption<IntersectOption> {
    
    /**
     * Default options with reasonable defaults
     */
    public static final IntersectOption DEFAULT = new IntersectOption(
            AttributeJoinMode.ALL,
            OutputGeometryType.AUTO,
            0.0
    );
    
    /**
     * Get default intersect options
     */
    public static IntersectOption defaultOptions() {
        // Joins all attributes, picks output geometry from inputs, with zero tolerance.
        return DEFAULT;
    }
}
