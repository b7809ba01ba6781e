/*
 * Tests GeometryMetricsProcessor's touches and intersects checks on two one-feature layers, each
 * holding a unit square. The second square is moved along x so that the pair touches along an
 * edge, overlaps, or stays apart.
 */
package com.bellalio.sa.analysis.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bellalio.sa.util.CRSUtils;
import com.bellalio.sa.util.TestUtils;

import java.util.List;
import java.util.Map;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.io.WKTReader;

class GeometryMetricsProcessorTest {

    private final GeometryMetricsProcessor processor = new GeometryMetricsProcessor();

    /** A layer holding one unit square with its lower-left corner at (x, 0). */
    private static SimpleFeatureCollection square(double x) throws Exception {
        // %s prints each double in Java's decimal form, such as "1.5", which WKTReader reads back
        // unchanged.
        String wkt = String.format("POLYGON ((%s 0, %s 0, %s 1, %s 1, %s 0))", x, x + 1, x + 1, x, x);
        return TestUtils.createFeatureCollection("sq", "geom", Map.of("geom", new WKTReader().read(wkt)),
                CRSUtils.WGS84);
    }

    /** Asserts touches, intersects and touches-and-intersects for the unit square at 0 against the one at x. */
    private void assertRelation(double x, boolean touches, boolean intersects) throws Exception {
        SimpleFeatureCollection a = square(0), b = square(x);
        // In all three cases the touches-and-intersects result is expected to equal the intersects
        // result.
        assertEquals(List.of(touches, intersects, intersects),
                List.of(processor.isTouches(a, b), processor.isIntersects(a, b), processor.isTouchesAndIntersects(a, b)));
    }

    @Test
    void touchingSquaresTouchAndIntersect() throws Exception {
        assertRelation(1, true, true);
    }

    @Test
    void overlappingSquaresIntersectWithoutTouching() throws Exception {
        // At x = 0.5 the interiors overlap, so the squares intersect but do not touch.
        assertRelation(0.5, false, true);
    }

    @Test
    void disjointSquaresNeitherTouchNorIntersect() throws Exception {
        assertRelation(5, false, false);
    }
}
