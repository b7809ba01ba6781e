/*
 * Point-aggregation settings: a count field name and a statistics-fields string, defaulting to
 * "count" and null.
 */
package com.bellalio.sa.option.aggregatepoints;

import com.bellalio.sa.option.AnalysisOption;

public record AggregatePointsOption(
        String countField,
        String statisticsFields
) implements AnalysisOption<AggregatePointsOption> {

    public static final AggregatePointsOption DEFAULT = new AggregatePointsOption("count", null);

    public static AggregatePointsOption defaultOption() {
        // Copies DEFAULT's values into a new instance, equal to DEFAULT but not identical to it.
        return new AggregatePointsOption(DEFAULT.countField(), DEFAULT.statisticsFields());
    }

}
