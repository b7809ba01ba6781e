/*
 * Shared by the stand-ins for LocalGStatisticsProcess and LocalMoransIProcess of GeoTools' spatial-statistics
 * add-on, which Maven Central does not serve: inverse-distance weights between feature centroids, the
 * field's deviations from its mean, the two-sided p-value and the output layer.
 */
package org.geotools.process.spatialstatistics;

import java.util.ArrayList;
import java.util.List;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;

/**
 * Inverse-distance weights w_ij = 1/d_ij between the centroids of a layer's features, without row
 * standardization, together with the deviations z = x - mean of a numeric field.
 */
final class SpatialWeights {

    private final SimpleFeatureType schema;

    private final List<SimpleFeature> features = new ArrayList<>();

    /** z_i = x_i - mean of x, in feature order. */
    private final double[] deviations;

    /** w[i][j], 0 where j is not a neighbour of i. */
    private final double[][] w;

    /**
     * Reads the features and builds their weights.
     *
     * @param input the layer
     * @param field the numeric field
     * @param searchDistance above 0, the largest distance at which features are neighbours; otherwise all are
     * @param selfNeighbors true to make each feature its own neighbour with weight 1
     * @throws IllegalArgumentException if the field is missing or not numeric
     */
    SpatialWeights(SimpleFeatureCollection input, String field, double searchDistance, boolean selfNeighbors) {
        schema = input.getSchema();
        AttributeDescriptor descriptor = schema.getDescriptor(field);
        if (descriptor == null || !Number.class.isAssignableFrom(descriptor.getType().getBinding())) {
            throw new IllegalArgumentException("Field '" + field + "' is missing or not numeric");
        }
        try (SimpleFeatureIterator it = input.features()) {
            while (it.hasNext()) {
                features.add(it.next());
            }
        }

        int n = features.size();
        deviations = new double[n];
        Point[] centroids = new Point[n];
        double sum = 0;
        for (int i = 0; i < n; i++) {
            SimpleFeature feature = features.get(i);
            deviations[i] = ((Number) feature.getAttribute(field)).doubleValue();
            sum += deviations[i];
            centroids[i] = ((Geometry) feature.getDefaultGeometry()).getCentroid();
        }
        for (int i = 0; i < n; i++) {
            deviations[i] -= sum / n;
        }

        w = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                if (i == j) {
                    w[i][j] = selfNeighbors ? 1 : 0;
                } else {
                    double d = centroids[i].distance(centroids[j]);
                    if (searchDistance <= 0 || d <= searchDistance) {
                        w[i][j] = 1 / d;
                    }
                }
            }
        }
    }

    /** The number of features. */
    int size() {
        return deviations.length;
    }

    /** The deviation z_i of feature i. */
    double deviation(int i) {
        return deviations[i];
    }

    /** The k-th central moment of the field, Σ z^k / n. */
    double moment(int k) {
        double sum = 0;
        for (double v : deviations) {
            sum += Math.pow(v, k);
        }
        return sum / deviations.length;
    }

    /** Σ_j w_ij z_j. */
    double lag(int i) {
        double sum = 0;
        for (int j = 0; j < size(); j++) {
            sum += w[i][j] * deviations[j];
        }
        return sum;
    }

    /** Σ_j w_ij^power (power 1: W_i, power 2: the sum of squared weights). */
    double weightSum(int i, int power) {
        double sum = 0;
        for (double wij : w[i]) {
            sum += Math.pow(wij, power);
        }
        return sum;
    }

    /** Two-sided p-value of a standard normal z-score: erfc(|z| / √2). */
    static double pValue(double z) {
        // Chebyshev fit of erfc, fractional error below 1.2e-7 everywhere.
        double x = Math.abs(z) / Math.sqrt(2);
        double t = 1 / (1 + 0.5 * x);
        return t * Math.exp(-x * x - 1.26551223 + t * (1.00002368 + t * (0.37409196 + t * (0.09678418
                + t * (-0.18628806 + t * (0.27886807 + t * (-1.13520398 + t * (1.48851587
                + t * (-0.82215223 + t * 0.17087277)))))))));
    }

    /**
     * The input features with their attributes plus one Double attribute per name.
     *
     * @param names the new attributes' names
     * @param columns for each name, the values in feature order
     */
    SimpleFeatureCollection output(String[] names, double[]... columns) {
        SimpleFeatureTypeBuilder typeBuilder = new SimpleFeatureTypeBuilder();
        typeBuilder.init(schema);
        for (String name : names) {
            typeBuilder.add(name, Double.class);
        }
        SimpleFeatureType type = typeBuilder.buildFeatureType();

        List<SimpleFeature> result = new ArrayList<>();
        SimpleFeatureBuilder builder = new SimpleFeatureBuilder(type);
        for (int i = 0; i < size(); i++) {
            builder.addAll(features.get(i).getAttributes());
            for (double[] column : columns) {
                builder.add(column[i]);
            }
            result.add(builder.buildFeature(features.get(i).getID()));
        }
        return new ListFeatureCollection(type, result);
    }
}
