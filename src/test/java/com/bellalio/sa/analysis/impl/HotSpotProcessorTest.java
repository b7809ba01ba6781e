package com.bellalio.sa.analysis.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellalio.sa.AnalysisException;
import com.bellalio.sa.model.HotspotModel;
import com.bellalio.sa.option.hotspot.HotspotOption;
import com.bellalio.sa.util.CRSUtils;
import com.bellalio.sa.util.TestUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.data.DataUtilities;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.process.spatialstatistics.enumeration.DistanceMethod;
import org.geotools.process.spatialstatistics.enumeration.SpatialConcept;
import org.geotools.process.spatialstatistics.enumeration.StandardizationMethod;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

class HotSpotProcessorTest {

    /** A 5 x 5 grid of points 1 apart, row by row from (0, 0), with "v" = 10 where high, else 1. */
    private static SimpleFeatureCollection grid(BiPredicate<Integer, Integer> high) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // The outer loop is y, so features are added row by row, with x running fastest.
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 5; x++) {
                rows.add(Map.of("geom", new GeometryFactory().createPoint(new Coordinate(x, y)),
                        "v", high.test(x, y) ? 10.0 : 1.0, "name", "p"));
            }
        }
        return TestUtils.createFeatureCollection("l", "geom", rows, CRSUtils.WGS84);
    }

    private static List<SimpleFeature> run(SimpleFeatureCollection input, String field, double distance,
            HotspotModel model) throws AnalysisException {
        HotspotOption o = new HotspotOption(field, SpatialConcept.InverseDistance, DistanceMethod.Euclidean,
                StandardizationMethod.None, distance, model);
        return DataUtilities.list(new HotSpotProcessor().run(input, o));
    }

    /** The value of name on the output feature at (x, y); the collection's order is not the input's. */
    private static double value(List<SimpleFeature> out, int x, int y, String name) {
        // Matches the output feature by its 2D coordinate; orElseThrow fails if no point lies at
        // (x, y).
        return (Double) out.stream().filter(f -> ((Geometry) f.getDefaultGeometry()).getCoordinate()
                .equals2D(new Coordinate(x, y))).findFirst().orElseThrow().getAttribute(name);
    }

    @Test
    void giStarFindsHighBlockAsHotSpot() throws Exception {
        SimpleFeatureCollection block = grid((x, y) -> x >= 2 && y >= 2);
        // 1.2 reaches the four direct neighbours (weight 1) but not the diagonal ones.
        List<SimpleFeature> out = run(block, "v", 1.2, HotspotModel.GETIS_ORD_GI_STAR);
        // 9 tens and 16 ones give mean 4.24 and S 4.32; the point and its four neighbours, each
        // weighted 1, sum to 50, so z = (50 − 21.2) / (4.32 × √((125 − 25) / 24)) ≈ 3.266.
        assertEquals(3.2659863, value(out, 3, 3, "GiZScore"), 1e-6);
        assertEquals(0.00109084, value(out, 3, 3, "GiPValue"), 1e-8);
        // At the corner the point and its two neighbours are all 1, so z = (3 − 12.72) / (4.32 ×
        // √((75 − 9) / 24)) ≈ −1.357.
        assertEquals(-1.3568011, value(out, 0, 0, "GiZScore"), 1e-6);
        assertEquals(10.0, value(out, 3, 3, "v"));
        // The output keeps the input's CRS and its value field.
        assertEquals(CRSUtils.WGS84, out.get(0).getFeatureType().getCoordinateReferenceSystem());

        // Search distance 0: every other feature is a neighbour with weight 1/d.
        out = run(block, "v", 0, HotspotModel.GETIS_ORD_GI_STAR);
        assertEquals(4.4644869, value(out, 3, 3, "GiZScore"), 1e-6);
        assertEquals(-2.3663296, value(out, 0, 0, "GiZScore"), 1e-6);
    }

    @Test
    void localMoransIFindsClusterAndOutlier() throws Exception {
        List<SimpleFeature> out = run(grid((x, y) -> x >= 2 && y >= 2), "v", 1.2, HotspotModel.LOCAL_MORANS_I_LISA);
        // The index is (10 − 4.24) × 4 × 5.76 over the population variance 18.6624, which gives
        // 7.1111.
        assertEquals(7.1111111, value(out, 3, 3, "LMiIndex"), 1e-6);
        assertEquals(3.9294565, value(out, 3, 3, "LMiZScore"), 1e-6);
        assertEquals(8.5138e-5, value(out, 3, 3, "LMiPValue"), 1e-9);

        // One high value (2, 2) among low ones.
        out = run(grid((x, y) -> x == 2 && y == 2), "v", 1.2, HotspotModel.LOCAL_MORANS_I_LISA);
        // One 10 among 24 ones gives mean 1.36 and variance 3.1104; 8.64 × 4 × (1 − 1.36) / 3.1104
        // = −4.0, so a negative index marks the outlier.
        assertEquals(-4.0, value(out, 2, 2, "LMiIndex"), 1e-9);
        assertEquals(-4.4060009, value(out, 2, 2, "LMiZScore"), 1e-6);
    }

    @Test
    void rejectsMissingOrTextField() {
        SimpleFeatureCollection block = grid((x, y) -> false);
        // A field missing from the schema fails with AnalysisException.
        assertThrows(AnalysisException.class, () -> run(block, "missing", 1.2, HotspotModel.GETIS_ORD_GI_STAR));
        AnalysisException e = assertThrows(AnalysisException.class,
                () -> run(block, "name", 1.2, HotspotModel.LOCAL_MORANS_I_LISA));
        // For a text field the message names the field in single quotes.
        assertTrue(e.getMessage().contains("'name'"));
    }
}
