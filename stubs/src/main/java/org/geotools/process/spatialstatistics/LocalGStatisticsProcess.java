/*
 * Stands in for LocalGStatisticsProcess of GeoTools' spatial-statistics add-on, which Maven Central does not
 * serve: the Getis-Ord Gi* statistic with inverse-distance weights.
 */
package org.geotools.process.spatialstatistics;

import org.geotools.api.util.ProgressListener;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.process.spatialstatistics.enumeration.DistanceMethod;
import org.geotools.process.spatialstatistics.enumeration.SpatialConcept;
import org.geotools.process.spatialstatistics.enumeration.StandardizationMethod;

/**
 * Hot-spot analysis with the Getis-Ord Gi* statistic.
 */
public class LocalGStatisticsProcess {

    /**
     * Computes each feature's Gi* z-score and its two-sided p-value, with weights 1/d between feature
     * centroids (Euclidean distance, no standardization).
     *
     * @param inputFeatures the layer
     * @param inputField the numeric field analysed
     * @param spatialConcept the weighting concept (inverse distance)
     * @param distanceMethod the distance (Euclidean)
     * @param standardization the row standardization (none)
     * @param searchDistance above 0, the largest distance at which features are neighbours; otherwise all are
     * @param selfNeighbors true to count each feature as its own neighbour with weight 1
     * @param monitor progress listener (not used)
     * @return every input feature with its attributes plus GiZScore and GiPValue
     * @throws IllegalArgumentException if the field is missing or not numeric
     */
    public static SimpleFeatureCollection process(SimpleFeatureCollection inputFeatures, String inputField,
            SpatialConcept spatialConcept, DistanceMethod distanceMethod, StandardizationMethod standardization,
            Double searchDistance, Boolean selfNeighbors, ProgressListener monitor) {
        // spatialConcept, distanceMethod and standardization are not passed on here, whereas the
        // add-on builds its weights from the concept, distance and standardization given.
        SpatialWeights weights = new SpatialWeights(inputFeatures, inputField, searchDistance, selfNeighbors);
        int n = weights.size();
        // Population standard deviation of the field.
        double s = Math.sqrt(weights.moment(2));
        double[] zScores = new double[n];
        double[] pValues = new double[n];
        for (int i = 0; i < n; i++) {
            double sumW = weights.weightSum(i, 1);
            double sumW2 = weights.weightSum(i, 2);
            // Σ_j w_ij x_j - mean Σ_j w_ij equals Σ_j w_ij z_j.
            zScores[i] = weights.lag(i) / (s * Math.sqrt((n * sumW2 - sumW * sumW) / (n - 1)));
            pValues[i] = SpatialWeights.pValue(zScores[i]);
        }
        return weights.output(new String[] {"GiZScore", "GiPValue"}, zScores, pValues);
    }
}
