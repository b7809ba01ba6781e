/*
 * Tests CRSUtils.createTransform in its layer-pair and CRS-pair forms: equal source and target
 * give null, and different ones give a MathTransform that moves coordinates from the first CRS to
 * the second.
 */
package com.bellalio.sa.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.api.referencing.operation.MathTransform;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.referencing.CRS;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.io.WKTReader;

class CRSUtilsTest {

    private static SimpleFeatureCollection layer(CoordinateReferenceSystem crs) throws Exception {
        // A single-point layer; only its CRS matters to createTransform.
        return TestUtils.createFeatureCollection("l", "geom", Map.of("geom", new WKTReader().read("POINT (0 0)")), crs);
    }

    @Test
    void givesNullForEqualCrs() throws Exception {
        assertNull(CRSUtils.createTransform(layer(CRSUtils.WGS84), layer(CRSUtils.WGS84)));
        assertNull(CRSUtils.createTransform(CRS.decode("EPSG:3857"), CRS.decode("EPSG:3857")));
    }

    @Test
    void transformMovesPointBetweenDifferentCrs() throws Exception {
        // WGS84 is longitude first, so (1, 0) is one degree east of the origin.
        MathTransform t = CRSUtils.createTransform(layer(CRSUtils.WGS84), layer(CRS.decode("EPSG:3857")));
        double[] p = {1, 0};
        // Transforms one point in place, with the same array serving as source and destination at
        // offset 0.
        t.transform(p, 0, p, 0, 1);
        // One degree of longitude on the Web Mercator sphere is 6378137 * PI / 180 metres.
        assertEquals(6378137 * Math.PI / 180, p[0], 1e-6);
        // Points on the equator keep y = 0 in Mercator.
        assertEquals(0.0, p[1], 1e-6);
    }
}
