/*
 * Record carrying one attribute join mode as an analysis option; the shared DEFAULT instance,
 * returned by defaultOptions, uses AttributeJoinMode.ALL.
 */
package com.bellalio.sa.option.union;

import com.bellalio.sa.option.AnalysisOption;
import com.bellalio.sa.option.AttributeJoinMode;

import javax.validation.constraints.NotNull;

public record UnionOption(
        @NotNull AttributeJoinMode attributeJoinMode
) implements AnalysisOption<UnionOption> {

    public static final UnionOption DEFAULT = new UnionOption(AttributeJoinMode.ALL);

    public static UnionOption defaultOptions() {
        return DEFAULT;
    }

}
