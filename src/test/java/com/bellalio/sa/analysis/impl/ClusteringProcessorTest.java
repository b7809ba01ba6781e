/*
 * Tests ClusteringProcessor on nine WGS84 points forming two groups 100 units apart. The helpers
 * run it on the shared LAYER and pick a cluster feature by its "count" attribute. The tests check
 * circle output, envelope output, the cluster id field, CRS carry-over, the cap of clusters at the
 * number of features, and rejection of a blank field name or zero clusters.
 */
package com.bellalio.sa.analysis.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellalio.sa.AnalysisException;
import com.bellalio.sa.option.ClusteringOption;
import com.bellalio.sa.util.CRSUtils;
import com.bellalio.sa.util.TestUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.data.DataUtilities;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

class ClusteringProcessorTest {

    // Interleaved: a plus of 5 points around (1, 0) and a ring of 4 points around (101, 0).
    private static final double[][] POINTS = {{0, 0}, {100, 0}, {2, 0}, {102, 0}, {1, 1}, {101, 1}, {1, -1},
        {101, -1}, {1, 0}};

    /**
     * Built once and shared by every test; each run reads it as input.
     */
    private static final SimpleFeatureCollection LAYER = layer();

    private static SimpleFeatureCollection layer() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (double[] p : POINTS) {
            rows.add(Map.of("geom", new GeometryFactory().createPoint(new Coordinate(p[0], p[1]))));
        }
        return TestUtils.createFeatureCollection("l", "geom", rows, CRSUtils.WGS84);
    }

    private static List<SimpleFeature> cluster(String field, int clusters, boolean asCircle) throws Exception {
        ClusteringOption o = new ClusteringOption(field, clusters, asCircle);
        // The boolean chooses circles (true) or envelopes (false) as each cluster's geometry.
        return DataUtilities.list(new ClusteringProcessor().run(LAYER, o));
    }

    /** The geometry of the cluster with that many members. */
    private static Geometry group(List<SimpleFeature> out, int count) {
        // The count attribute must be an Integer for equals on the boxed int to match; orElseThrow
        // fails if no cluster has that size.
        return (Geometry) out.stream().filter(f -> f.getAttribute("count").equals(count)).findFirst().orElseThrow()
                .getDefaultGeometry();
    }

    @Test
    void circlesEnclosingEachGroup() throws Exception {
        List<SimpleFeature> out = cluster("cluster", 2, true);
        assertEquals(2, out.size());
        // Cluster ids are numbered from 1, so two clusters carry ids 1 and 2 in some order.
        assertEquals(Set.of(1, 2), Set.of(out.get(0).getAttribute("cluster"), out.get(1).getAttribute("cluster")));
        assertEquals(CRSUtils.WGS84, out.get(0).getFeatureType().getCoordinateReferenceSystem());
        for (int i = 0; i < POINTS.length; i++) {
            // Even indices of POINTS belong to the plus (5 members), odd ones to the ring (4
            // members).
            Geometry circle = group(out, i % 2 == 0 ? 5 : 4);
            // Both groups have radius 1; the circle is a polygon whose vertices include the extreme points.
            assertEquals(Math.PI, circle.getArea(), 0.03);
            assertTrue(circle.isWithinDistance(new GeometryFactory().createPoint(
                    new Coordinate(POINTS[i][0], POINTS[i][1])), 1e-9));
        }
    }

    @Test
    void envelopesOfEachGroup() throws Exception {
        List<SimpleFeature> out = cluster("cluster", 2, false);
        Geometry plus = group(out, 5);
        Geometry ring = group(out, 4);
        assertTrue(plus.isRectangle() && ring.isRectangle());
        // The plus runs from (0, 0) to (2, 0) and from (1, -1) to (1, 1), so its envelope is x
        // 0..2 and y -1..1.
        assertEquals(new Envelope(0, 2, -1, 1), plus.getEnvelopeInternal());
        assertEquals(new Envelope(100, 102, -1, 1), ring.getEnvelopeInternal());
    }

    @Test
    void limitsClustersToFeaturesAndRejectsBadOptions() throws Exception {
        // Asking for 20 clusters from 9 points gives 9 features: the count is capped at the number
        // of features.
        assertEquals(POINTS.length, cluster("cluster", 20, true).size());
        // A blank field name and a cluster count of 0 each fail with AnalysisException.
        assertThrows(AnalysisException.class, () -> cluster(" ", 2, true));
        assertThrows(AnalysisException.class, () -> cluster("cluster", 0, true));
    }
}
