/*
 * Tests ClipProcessor with small layers whose features are named "f0", "f1" and so on by position.
 * The name lets a test see which input feature survived the clip. The tests cover points inside
 * and outside a 2 x 2 square, reprojection of a WGS84 mask into an EPSG:3857 input, rejection of a
 * clip layer of lower dimension than the input, multi-part types, and an empty result.
 */
package com.bellalio.sa.analysis.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellalio.sa.AnalysisException;
import com.bellalio.sa.option.clip.ClipOption;
import com.bellalio.sa.util.CRSUtils;
import com.bellalio.sa.util.TestUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.data.DataUtilities;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.referencing.CRS;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;

class ClipProcessorTest {

    /**
     * A 2 x 2 square with its lower-left corner at the origin, read in whatever CRS the layer is
     * given.
     */
    private static final String SQUARE = "POLYGON ((0 0, 2 0, 2 2, 0 2, 0 0))";

    /** One feature per WKT, each with a "name" attribute equal to its index. */
    private static SimpleFeatureCollection layer(CoordinateReferenceSystem crs, String... wkts) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < wkts.length; i++) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("geom", new WKTReader().read(wkts[i]));
            f.put("name", "f" + i);
            rows.add(f);
        }
        return TestUtils.createFeatureCollection("l", "geom", rows, crs);
    }

    private static SimpleFeatureCollection clip(SimpleFeatureCollection in, SimpleFeatureCollection mask) throws Exception {
        // Every test clips with ClipOption.DEFAULT, so only the layers vary.
        return new ClipProcessor().run(in, mask, ClipOption.DEFAULT);
    }

    @Test
    void keepsPointsInsideWithTheirAttributes() throws Exception {
        SimpleFeatureCollection out = clip(layer(CRSUtils.WGS84, "POINT (1 1)", "POINT (5 5)"), layer(CRSUtils.WGS84, SQUARE));
        // (1, 1) lies inside the square and (5, 5) does not, so one feature remains and it must be
        // f0.
        assertEquals(1, out.size());
        assertEquals("f0", DataUtilities.first(out).getAttribute("name"));
    }

    @Test
    void reprojectsClipLayerIntoInputCrs() throws Exception {
        // The 2-degree square spans about 222 km in EPSG:3857, so only the first point lies inside.
        SimpleFeatureCollection in = layer(CRS.decode("EPSG:3857"), "POINT (100000 100000)", "POINT (300000 300000)");
        SimpleFeatureCollection out = clip(in, layer(CRSUtils.WGS84, SQUARE));
        assertEquals(1, out.size());
        assertEquals("f0", DataUtilities.first(out).getAttribute("name"));
    }

    @Test
    void rejectsLineLayerClippingPolygons() throws Exception {
        SimpleFeatureCollection lines = layer(CRSUtils.WGS84, "LINESTRING (0 0, 2 2)");
        // A line layer cannot clip polygons: a clip layer of lower dimension than the input fails
        // with AnalysisException.
        assertThrows(AnalysisException.class, () -> clip(layer(CRSUtils.WGS84, SQUARE), lines));
    }

    @Test
    void multiPartLayersCountByTheirOwnDimension() throws Exception {
        SimpleFeatureCollection out = clip(layer(CRSUtils.WGS84, "MULTILINESTRING ((0 0, 4 0))"),
                layer(CRSUtils.WGS84, "LINESTRING (1 0, 2 0)"));
        // Both layers are one-dimensional, so the clip is allowed; the overlap of 0..4 and 1..2
        // along y = 0 has length 1.
        assertEquals(1.0, ((Geometry) DataUtilities.first(out).getDefaultGeometry()).getLength(), 1e-9);
        SimpleFeatureCollection points = layer(CRSUtils.WGS84, "MULTIPOINT ((1 1))");
        // A MultiPoint counts as dimension 0, like a point, so it is rejected as a clip layer for
        // polygons.
        assertThrows(AnalysisException.class, () -> clip(layer(CRSUtils.WGS84, SQUARE), points));
    }

    @Test
    void givesEmptyResultWhenNothingIsInside() throws Exception {
        // When nothing lies inside the mask, the result is an empty collection, not an exception.
        assertTrue(clip(layer(CRSUtils.WGS84, "POINT (5 5)"), layer(CRSUtils.WGS84, SQUARE)).isEmpty());
    }
}
