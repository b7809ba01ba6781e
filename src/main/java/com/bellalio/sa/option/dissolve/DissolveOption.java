package com.bellalio.sa.option.dissolve;

import com.bellalio.sa.option.AnalysisOption;

import javax.validation.constraints.NotNull;

/**
 * Configuration options for Dissolve Polygon analysis.
 *
 * @param dissolveField Field to use as the dissolve field (values that share these field values will be dissolved)
 * @param statisticsFields Fields to include in statistics and their statistic types
 * @param useMultiPart Whether to create multi-part or single part features when dissolving
 */
public record DissolveOption(
        @NotNull
        String dissolveField,
        
        String statisticsFields,
        
        boolean useMultiPart
) implements AnalysisOption<DissolveOption> {
    
    /**
     * No default options; a dissolve field is required
     */
    public static final DissolveOption DEFAULT = null;
    
    /**
     * Create dissolve option with specified dissolve field
     */
    public static DissolveOption defaultOptions(String dissolveField) {
        // Defaults to multi-part output and no statistics; DEFAULT is null because no dissolve
        // field can be assumed.
        return new DissolveOption(
                dissolveField,
                null,
                true
        );
    }
}
