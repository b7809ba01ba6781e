package com.bellalio.sa.option;

import javax.validation.constraints.NotNull;

/**
 * Configuration options for Clustering analysis.
 *
 * @param targetField The field to use for clustering
 * @param numberOfClusters The number of clusters to find
 * @param asCircle {@code true} to represent features as circles; {@code false} to represent features as mbr geometries
 */
public record ClusteringOption(
        @NotNull
        String targetField,

        @NotNull
        Integer numberOfClusters,

        Boolean asCircle

) implements AnalysisOption<ClusteringOption>{

        /**
         * Default options with reasonable defaults
         */
        public static final ClusteringOption DEFAULT = new ClusteringOption(
                "cluster",
                5,
                false
        );


        /**
         * Shorthand that fixes asCircle to false, so clusters come out as MBR geometries.
         */
        public ClusteringOption(String targetField, Integer numberOfClusters) {

                this(targetField, numberOfClusters, false);

        }

        /**
         * Returns the shared DEFAULT instance; records are immutable, so sharing it is harmless.
         */
        public static ClusteringOption defaultOptions() {

                return DEFAULT;

        }

}
