package com.bellalio.sa.option.summarizeWithin;

import com.bellalio.sa.option.AnalysisOption;

import javax.validation.constraints.NotNull;

/**
 * Configuration options for Summarize Within analysis.
 *
 * @param includeGeometrySummary Whether to include geometry summary information
 * @param statisticsFields The fields to summarize and their statistics
 * @param groupByField Optional field to group summary statistics by
 */
public record SummarizeWithinOption(
        
        boolean includeGeometrySummary,
        
        @NotNull
        String statisticsFields,
        
        String groupByField
) implements AnalysisOption<SummarizeWithinOption> {
    
    /**
     * Default options
     */
    public static final SummarizeWithinOption DEFAULT = null;
    
    /**
     * Create a summarize within option with specified parameters
     */
    public static SummarizeWithinOption defaultOption(String statisticsFields) {
        // No geometry summary and no grouping; statisticsFields is stored as passed.
        return new SummarizeWithinOption(
                false,
                statisticsFields,
                null
        );
    }
}
