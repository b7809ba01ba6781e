/*
 * Answers spatial predicate questions between two layers and computes area through AreaProcess.
 * The three predicate methods share one nested-loop pattern: each feature of the first collection
 * is paired with every feature of the second. The first matching pair returns true, so empty
 * inputs or no match give false.
 */
package com.bellalio.sa.analysis.impl;

import javax.validation.constraints.NotNull;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.filter.Filter;
import org.geotools.api.util.ProgressListener;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.util.DefaultProgressListener;
import org.geotools.process.spatialstatistics.AreaProcess;
import org.locationtech.jts.geom.Geometry;

public class GeometryMetricsProcessor {

    /**
     * Opens a fresh iterator over fc2 for each feature of fc1, so cost grows with the product of
     * the two sizes. Try-with-resources closes both iterators on the early return.
     */
    public boolean isTouches(@NotNull SimpleFeatureCollection fc1, @NotNull SimpleFeatureCollection fc2) {
        try (SimpleFeatureIterator iter1 = fc1.features()) {
            while (iter1.hasNext()) {
                // The cast throws ClassCastException if a default geometry is not a JTS Geometry,
                // while null geometries are skipped by the check below.
                Geometry geom1 = (Geometry) iter1.next().getDefaultGeometry();
                try (SimpleFeatureIterator iter2 = fc2.features()) {
                    while (iter2.hasNext()) {
                        Geometry geom2 = (Geometry) iter2.next().getDefaultGeometry();
                        if (geom1 != null && geom2 != null && geom1.touches(geom2)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public boolean isIntersects(@NotNull SimpleFeatureCollection fc1, @NotNull SimpleFeatureCollection fc2) {
        try (SimpleFeatureIterator iter1 = fc1.features()) {
            while (iter1.hasNext()) {
                Geometry geom1 = (Geometry) iter1.next().getDefaultGeometry();
                try (SimpleFeatureIterator iter2 = fc2.features()) {
                    while (iter2.hasNext()) {
                        Geometry geom2 = (Geometry) iter2.next().getDefaultGeometry();
                        if (geom1 != null && geom2 != null && geom1.intersects(geom2)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public boolean isTouchesAndIntersects(@NotNull SimpleFeatureCollection fc1, @NotNull SimpleFeatureCollection fc2) {
        try (SimpleFeatureIterator iter1 = fc1.features()) {
            while (iter1.hasNext()) {
                Geometry geom1 = (Geometry) iter1.next().getDefaultGeometry();
                try (SimpleFeatureIterator iter2 = fc2.features()) {
                    while (iter2.hasNext()) {
                        Geometry geom2 = (Geometry) iter2.next().getDefaultGeometry();
                        if (geom1 != null && geom2 != null) {
                            // Both predicates are evaluated for every non-null pair before either
                            // is tested.
                            boolean touches = geom1.touches(geom2);
                            boolean intersects = geom1.intersects(geom2);
                            if (touches || intersects) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public Double calculateArea(@NotNull SimpleFeatureCollection input, Filter filter) {
        ProgressListener progressListener = new DefaultProgressListener();
        // A null filter goes to the one-argument overload, which calls back here with
        // Filter.INCLUDE, so the recursion stops after one step and every feature is included.
        if (filter == null)
            return calculateArea(input);

        // The returned Double is whatever AreaProcess computes for the features the filter
        // accepts.
        return AreaProcess.process(input, filter, progressListener);
    }

    /**
     * Equivalent to passing Filter.INCLUDE to the two-argument form.
     */
    public Double calculateArea(SimpleFeatureCollection input) {
        return calculateArea(input, Filter.INCLUDE);
    }
}
