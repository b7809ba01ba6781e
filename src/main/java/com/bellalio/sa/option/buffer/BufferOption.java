package com.bellalio.sa.option.buffer;

import com.bellalio.sa.option.AnalysisOption;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

/**
 * Configuration options for buffer analysis.
 *
 * @param distance Buffer distance in CRS units
 * @param resolution Number of line segments used to approximate a quarter circle
 * @param endCapStyle Style for line ends (round, flat, or square)
 * @param joinStyle Style for line joins (round, mitre, or bevel)
 * @param mitreLimit Miter distance multiplier used with mitre join style
 */
public record BufferOption(
        @Min(0)
        double distance,
        
        @NotNull
        BufferResolution resolution,
        
        @NotNull
        EndCapStyle endCapStyle,
        
        @NotNull
        JoinStyle joinStyle,
        
        @Min(0)
        double mitreLimit
) implements AnalysisOption<BufferOption> {
    
    /**
     * Default options with reasonable defaults for most use cases.
     */
    public static final BufferOption DEFAULT = new BufferOption(
            10.0,                     // Default buffer distance
        BufferResolution.MEDIUM,  // Medium quality is suitable for most cases
        EndCapStyle.ROUND,        // Round end caps by default
        JoinStyle.ROUND,          // Round joins by default
        5.0                       // Default miter limit
    );
    
    /**
     * Create buffer option with just distance, using defaults for other parameters.
     *
     * @param distance Buffer distance in CRS units
     */
    public BufferOption(double distance) {
        // Values mirror DEFAULT except distance; change both together or they drift apart.
        this(
                distance,
                BufferResolution.MEDIUM,
                EndCapStyle.ROUND,
                JoinStyle.ROUND,
                5.0
        );
    }
    
    /**
     * Get default buffer options.
     *
     * @return Default buffer options
     */
    public static BufferOption defaultOptions() {
        // Shared immutable instance; validation annotations apply only when a validator is run,
        // not at construction.
        return DEFAULT;
    }
}
