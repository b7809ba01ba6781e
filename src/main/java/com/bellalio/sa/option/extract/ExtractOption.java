package com.bellalio.sa.option.extract;

import com.bellalio.sa.option.AnalysisOption;

import javax.validation.constraints.NotNull;

import org.geotools.api.filter.Filter;

/**
 * Configuration options for vector extraction.
 *
 * @param filter Filter for selecting features to extract
 * @param attributeNames Specific attributes to include in output (optional)
 */
public record ExtractOption(
        @NotNull
        Filter filter,
        String attributeNames
) implements AnalysisOption<ExtractOption> {
    
    /**
     * No default options; a filter is required
     */
    public static final ExtractOption DEFAULT = null;
    
    /**
     * Create extract option with just a filter
     */
    public static ExtractOption defaultOptions(Filter filter) {
        // A null attributeNames keeps the default attribute selection; DEFAULT is null because a
        // filter is required.
        return new ExtractOption(filter, null);
    }
}
