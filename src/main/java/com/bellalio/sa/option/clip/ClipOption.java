package com.bellalio.sa.option.clip;

import com.bellalio.sa.option.AnalysisOption;

import javax.validation.constraints.Min;

/**
 * Configuration options for Clip analysis.
 *
 * @param tolerance Tolerance value for geometric operations
 */
public record ClipOption(
        @Min(0)
        double tolerance
) implements AnalysisOption<ClipOption> {
    
    /**
     * Default options with reasonable defaults
     */
    public static final ClipOption DEFAULT = new ClipOption(
            0.0
    );
    
    /**
     * Get default clip options
     */
    public static ClipOption defaultOptions() {
        // Zero tolerance by default, meaning no snapping slack during clipping.
        return DEFAULT;
    }
}
