/*
 * Stands in for KMeansClusteringProcess of GeoTools' spatial-statistics add-on, which Maven Central does not
 * serve: k-means clustering of feature centroids, one output feature per cluster.
 */
package org.geotools.process.spatialstatistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.util.ProgressListener;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.locationtech.jts.algorithm.MinimumBoundingCircle;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;

/**
 * Groups features into clusters with k-means on their centroids.
 */
public class KMeansClusteringProcess {

    /**
     * Clusters the features' centroids with Lloyd's iterations, starting from the first feature's centroid
     * and then, each time, the centroid farthest from the centres already chosen.
     *
     * @param inputFeatures the layer
     * @param targetField the name of the attribute holding the cluster's number (from 1)
     * @param numberOfClusters the number of clusters, reduced to the number of features if larger
     * @param asCircle true for each cluster's minimum bounding circle, false for its envelope
     * @param monitor progress listener (not used)
     * @return one feature per cluster in the input's CRS, with targetField and "count" (its members)
     * @throws IllegalArgumentException if targetField is blank or numberOfClusters is below 1
     */
    public static SimpleFeatureCollection process(SimpleFeatureCollection inputFeatures, String targetField,
            Integer numberOfClusters, Boolean asCircle, ProgressListener monitor) {
        if (StringUtils.isBlank(targetField) || numberOfClusters < 1) {
            throw new IllegalArgumentException("targetField must not be blank and numberOfClusters must be at least 1");
        }
        List<Geometry> geometries = new ArrayList<>();
        try (SimpleFeatureIterator it = inputFeatures.features()) {
            while (it.hasNext()) {
                geometries.add((Geometry) it.next().getDefaultGeometry());
            }
        }
        int n = geometries.size();
        int k = Math.min(numberOfClusters, n);
        Coordinate[] points = new Coordinate[n];
        for (int i = 0; i < n; i++) {
            points[i] = geometries.get(i).getCentroid().getCoordinate();
        }

        // Start: the first centroid, then each time the one farthest from its nearest chosen centre.
        Coordinate[] centres = new Coordinate[k];
        for (int c = 0; c < k; c++) {
            int farthest = 0;
            double farthestDistance = -1;
            for (int i = 0; i < n; i++) {
                double d = c == 0 ? 0 : points[i].distance(centres[nearest(points[i], centres, c)]);
                if (d > farthestDistance) {
                    farthest = i;
                    farthestDistance = d;
                }
            }
            centres[c] = points[farthest].copy();
        }

        // Lloyd's iterations: assign to the nearest centre, move centres to their members' mean, until stable.
        int[] cluster = new int[n];
        Arrays.fill(cluster, -1);
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = 0; i < n; i++) {
                int c = nearest(points[i], centres, k);
                changed |= c != cluster[i];
                cluster[i] = c;
            }
            double[] sumX = new double[k];
            double[] sumY = new double[k];
            int[] count = new int[k];
            for (int i = 0; i < n; i++) {
                sumX[cluster[i]] += points[i].x;
                sumY[cluster[i]] += points[i].y;
                count[cluster[i]]++;
            }
            for (int c = 0; c < k; c++) {
                if (count[c] > 0) {
                    centres[c] = new Coordinate(sumX[c] / count[c], sumY[c] / count[c]);
                }
            }
        }

        SimpleFeatureType schema = inputFeatures.getSchema();
        SimpleFeatureTypeBuilder typeBuilder = new SimpleFeatureTypeBuilder();
        typeBuilder.setName(schema.getName());
        typeBuilder.setCRS(schema.getCoordinateReferenceSystem());
        typeBuilder.add(schema.getGeometryDescriptor().getLocalName(), Polygon.class);
        typeBuilder.add(targetField, Integer.class);
        typeBuilder.add("count", Integer.class);
        SimpleFeatureType type = typeBuilder.buildFeatureType();

        GeometryFactory factory = new GeometryFactory();
        SimpleFeatureBuilder builder = new SimpleFeatureBuilder(type);
        List<SimpleFeature> result = new ArrayList<>();
        for (int c = 0; c < k; c++) {
            List<Geometry> members = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                if (cluster[i] == c) {
                    members.add(geometries.get(i));
                }
            }
            Geometry all = factory.buildGeometry(members);
            builder.add(asCircle ? new MinimumBoundingCircle(all).getCircle() : all.getEnvelope());
            builder.add(c + 1);
            builder.add(members.size());
            result.add(builder.buildFeature(null));
        }
        return new ListFeatureCollection(type, result);
    }

    /** The index of the centre nearest to p among the first count centres (ties: the lowest index). */
    private static int nearest(Coordinate p, Coordinate[] centres, int count) {
        int best = 0;
        for (int c = 1; c < count; c++) {
            if (p.distance(centres[c]) < p.distance(centres[best])) {
                best = c;
            }
        }
        return best;
    }
}
