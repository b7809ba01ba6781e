package com.bellalio.sa.option.joinFeatures;

import com.bellalio.sa.option.AnalysisOption;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.geotools.api.data.Join;

/**
 * Configuration options for join features (tabular) analysis.
 *
 * @param inputColumn The column (usually an ID column) in the input feature class on which to join
 * @param joinColumn The column (usually an ID column) in the join feature class on which to join
 * @param joinType The type of join to perform
 */
public record JoinFeaturesOption(
        @NotEmpty
        String inputColumn,

        @NotEmpty
        String joinColumn,

        @NotNull
        Join.Type joinType
) implements AnalysisOption<JoinFeaturesOption> {

    /**
     * No default options; join columns are required
     */
    public static final JoinFeaturesOption DEFAULT = null;

    /**
     * Create join options with specified columns and an inner join
     */
    public JoinFeaturesOption(String inputColumn, String joinColumn) {

        // Inner join unless a type is given, so unmatched rows on either side are excluded.
        this(inputColumn, joinColumn, Join.Type.INNER);

    }

    /**
     * Get default join features options
     */
    public static JoinFeaturesOption defaultOptions() {

        // Returns DEFAULT, which is null here; callers must build an instance with explicit
        // columns instead.
        return DEFAULT;

    }
}
