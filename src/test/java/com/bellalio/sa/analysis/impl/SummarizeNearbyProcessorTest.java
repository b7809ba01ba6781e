/*
 * Tests the nearby summary by building small WGS84 layers from WKT and values and summarizing them
 * against one fixed 2x2 square, with or without a buffer. Each test then reads the statistics and
 * geometry summary fields from the first output feature. The helper layer builds the input
 * collection, and summarize wraps the option construction and the processor run. Statistics are
 * requested as one comma-separated string of prefix.field entries. The cases cover area weighting
 * of a split polygon, length weighting of a line, a point boundary, and values that are not
 * numbers.
 */
package com.bellalio.sa.analysis.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellalio.sa.AnalysisException;
import com.bellalio.sa.option.summarizeNearby.SummarizeNearbyOption;
import com.bellalio.sa.util.CRSUtils;
import com.bellalio.sa.util.TestUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.data.DataUtilities;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;

class SummarizeNearbyProcessorTest {

    /**
     * The summary boundary for every summarize call, spanning 0..2 on both axes with an area of 4.
     */
    private static final String SQUARE = "POLYGON ((0 0, 2 0, 2 2, 0 2, 0 0))";

    /** Features from pairs of WKT and a value of "v". */
    private static SimpleFeatureCollection layer(Object... wktValuePairs) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Arguments alternate WKT and value, hence the step of 2; an odd count makes the read at i
        // + 1 throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < wktValuePairs.length; i += 2) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("geom", new WKTReader().read((String) wktValuePairs[i]));
            f.put("v", wktValuePairs[i + 1]);
            rows.add(f);
        }
        // Type name "l", geometry column "geom", and WGS84, so WKT x and y go straight in as
        // coordinates.
        return TestUtils.createFeatureCollection("l", "geom", rows, CRSUtils.WGS84);
    }

    private static SimpleFeature summarize(SimpleFeatureCollection input, Integer buffer, boolean geometrySummary,
            String stats) throws Exception {
        // The buffer is passed through as given; the tests pass null for unbuffered runs and 1 for
        // the buffered one.
        SummarizeNearbyOption o = new SummarizeNearbyOption(new WKTReader().read(SQUARE), buffer, geometrySummary, stats);
        // Only the first result feature is returned, since a single boundary gives the one summary
        // row that the tests check.
        return DataUtilities.first(new SummarizeNearbyProcessor().run(input, o));
    }

    @Test
    void weightsSumAndAverageByShareOfSplitPolygon() throws Exception {
        // Half of the 2x2 polygon (v = 10) and all of the unit square (v = 4) lie in the square.
        SimpleFeature out = summarize(layer("POLYGON ((1 0, 3 0, 3 2, 1 2, 1 0))", 10.0,
                "POLYGON ((0 0, 1 0, 1 1, 0 1, 0 0))", 4.0), null, true, "SUM.v, AVG.v, avg.v");
        // Weighted by share inside: 10 * 0.5 + 4 * 1 = 9.
        assertEquals(9.0, (Double) out.getAttribute("SUM.v"), 1e-9);
        // The weighted sum over the total weight, 9 / (0.5 + 1) = 6; the lower-case avg prefix
        // gives the same figure.
        assertEquals(6.0, (Double) out.getAttribute("AVG.v"), 1e-9);
        assertEquals(6.0, (Double) out.getAttribute("avg.v"), 1e-9);
        // Area inside the square: 2 from the split polygon plus 1 from the unit square.
        assertEquals(3.0, (Double) out.getAttribute("summarize_area"), 1e-9);
        assertEquals(2, out.getAttribute("summarize_count"));
        // The output carries the boundary square as its geometry, not the input shapes.
        assertTrue(new WKTReader().read(SQUARE).equalsTopo((Geometry) out.getDefaultGeometry()));
    }

    @Test
    void buffersBoundaryAndWeightsLinesByLengthInside() throws Exception {
        // Buffered by 1, the square spans x = -1..3 at y = 1, so 4 of the line's 10 units lie inside.
        SimpleFeature out = summarize(layer("LINESTRING (-5 1, 5 1)", 10.0), 1, true, "SUM.v");
        // Weighted by length share: 10 * 4 / 10 = 4.
        assertEquals(4.0, (Double) out.getAttribute("SUM.v"), 1e-9);
        assertEquals(4.0, (Double) out.getAttribute("summarize_length"), 1e-9);
        assertEquals(1, out.getAttribute("summarize_count"));
    }

    @Test
    void refusesPointBoundaryWithoutBufferButTakesPointsInPolygon() throws Exception {
        SummarizeNearbyOption point = new SummarizeNearbyOption(new WKTReader().read("POINT (1 1)"), 0, false, "SUM.v");
        SimpleFeatureCollection squares = layer(SQUARE, 1.0);
        // A point with buffer 0 has no area to summarize within, so the run throws; a point input
        // that lies inside the square polygon still counts in full.
        assertThrows(AnalysisException.class, () -> new SummarizeNearbyProcessor().run(squares, point));
        assertEquals(2.0, (Double) summarize(layer("POINT (1 1)", 2.0), null, false, "SUM.v").getAttribute("SUM.v"), 1e-9);
    }

    @Test
    void skipsTextValues() throws Exception {
        // Of the two features, only 4.0 is numeric, so the sum and mean are 4 and the deviation of
        // a single value is 0.
        SimpleFeature out = summarize(SummarizeWithinProcessorTest.numberAndText(), null, false, "SUM.v, AVG.v, STD.v");
        assertEquals(4.0, (Double) out.getAttribute("SUM.v"), 1e-9);
        assertEquals(4.0, (Double) out.getAttribute("AVG.v"), 1e-9);
        assertEquals(0.0, (Double) out.getAttribute("STD.v"), 1e-9);
    }
}
