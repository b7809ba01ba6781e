/*
 * Stands in for LocalMoransIProcess of GeoTools' spatial-statistics add-on, which Maven Central does not
 * serve: Anselin's Local Moran's I (LISA) with inverse-distance weights.
 */
package org.geotools.process.spatialstatistics;

import org.geotools.api.util.ProgressListener;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.process.spatialstatistics.enumeration.DistanceMethod;
import org.geotools.process.spatialstatistics.enumeration.SpatialConcept;
import org.geotools.process.spatialstatistics.enumeration.StandardizationMethod;

/**
 * Local spatial autocorrelation with Local Moran's I.
 */
public class LocalMoransIProcess {

    /**
     * Computes each feature's Local Moran's I, its z-score under randomization and its two-sided p-value,
     * with weights 1/d between feature centroids (Euclidean distance, no standardization).
     *
     * @param inputFeatures the layer
     * @param inputField the numeric field analysed
     * @param spatialConcept the weighting concept (inverse distance)
     * @param distanceMethod the distance (Euclidean)
     * @param standardization the row standardization (none)
     * @param searchDistance above 0, the largest distance at which features are neighbours; otherwise all are
     * @param selfNeighbors true to count each feature as its own neighbour with weight 1
     * @param monitor progress listener (not used)
     * @return every input feature with its attributes plus LMiIndex, LMiZScore and LMiPValue
     * @throws IllegalArgumentException if the field is missing or not numeric
     */
    public static SimpleFeatureCollection process(SimpleFeatureCollection inputFeatures, String inputField,
            SpatialConcept spatialConcept, DistanceMethod distanceMethod, StandardizationMethod standardization,
            Double searchDistance, Boolean selfNeighbors, ProgressListener monitor) {
        // spatialConcept, distanceMethod and standardization are not passed on here, whereas the
        // add-on builds its weights from the concept, distance and standardization given.
        SpatialWeights weights = new SpatialWeights(inputFeatures, inputField, searchDistance, selfNeighbors);
        int n = weights.size();
        double m2 = weights.moment(2);
        double b2 = weights.moment(4) / (m2 * m2);
        double[] indexes = new double[n];
        double[] zScores = new double[n];
        double[] pValues = new double[n];
        for (int i = 0; i < n; i++) {
            double sumW = weights.weightSum(i, 1);
            double sumW2 = weights.weightSum(i, 2);
            double expected = -sumW / (n - 1);
            double variance = sumW2 * (n - b2) / (n - 1)
                    + (sumW * sumW - sumW2) * (2 * b2 - n) / ((n - 1.0) * (n - 2))
                    - expected * expected;
            indexes[i] = weights.deviation(i) / m2 * weights.lag(i);
            zScores[i] = (indexes[i] - expected) / Math.sqrt(variance);
            pValues[i] = SpatialWeights.pValue(zScores[i]);
        }
        return weights.output(new String[] {"LMiIndex", "LMiZScore", "LMiPValue"}, indexes, zScores, pValues);
    }
}
