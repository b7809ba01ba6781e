package com.bellalio.sa.option.summarizeNearby;

import com.bellalio.sa.option.AnalysisOption;

import javax.validation.constraints.NotNull;

import org.locationtech.jts.geom.Geometry;

/**
 * Configuration options for Summarize Nearby analysis.
 *
 * @param geometry The geometry around which nearby features are summarized
 * @param bufferSize The size of the buffer to use for generating nearby features
 * @param includeGeometrySummary Whether to include geometry summary information
 * @param statisticsFields The fields to summarize and their statistics
 */
public record SummarizeNearbyOption(
        @NotNull
        Geometry geometry,
        
        Integer bufferSize,
        
        boolean includeGeometrySummary,
        
        @NotNull
        String statisticsFields
) implements AnalysisOption<SummarizeNearbyOption> {
    
    /**
     * Default options
     */
    public static final SummarizeNearbyOption DEFAULT = null;
    
    /**
     * Create a summarize nearby option with the specified geometry, buffer size and statistics fields
     */
    public static SummarizeNearbyOption defaultOption(
    		Geometry geometry, Integer bufferSize, String statisticsFields) {
        // No geometry summary; geometry, bufferSize and statisticsFields are stored as passed.
        return new SummarizeNearbyOption(
                geometry,
                bufferSize,
                false,
                statisticsFields
        );
    }
}
