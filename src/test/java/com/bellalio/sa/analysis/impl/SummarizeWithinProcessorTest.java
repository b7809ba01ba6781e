/*
 * Tests the within summary against two side-by-side boundaries, L over x 0..2 and R over x 2..4,
 * named by a "name" attribute. The output features are keyed by that name so that each test can
 * look up a boundary directly. Inputs are either the default layer, with one polygon split across
 * both boundaries, or the number-and-text layer, which SummarizeNearbyProcessorTest also uses. The
 * checks cover area-weighted sum and mean, prefixes that differ only in case, skipping of
 * non-numeric values, column types on a boundary with no input, and geometry summary fields.
 */
package com.bellalio.sa.analysis.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bellalio.sa.option.summarizeWithin.SummarizeWithinOption;
import com.bellalio.sa.util.CRSUtils;
import com.bellalio.sa.util.TestUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.data.DataUtilities;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;

class SummarizeWithinProcessorTest {

    /** Features from pairs of WKT and a value stored under attr. */
    private static SimpleFeatureCollection layer(String attr, Object... wktValuePairs) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < wktValuePairs.length; i += 2) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("geom", new WKTReader().read((String) wktValuePairs[i]));
            f.put(attr, wktValuePairs[i + 1]);
            rows.add(f);
        }
        // attr also becomes the type name, so the input layer is typed "v" and the boundary layer
        // "name".
        return TestUtils.createFeatureCollection(attr, "geom", rows, CRSUtils.WGS84);
    }

    /**
     * Summarizes within boundaries L (0..2) and R (2..4); the 2x2 polygon with v = 10 is split
     * half and half between them, the unit square with v = 4 lies wholly in L.
     */
    private static Map<Object, SimpleFeature> summarize(SummarizeWithinOption options) throws Exception {
        return summarize(layer("v",
                "POLYGON ((1 0, 3 0, 3 2, 1 2, 1 0))", 10.0, "POLYGON ((0 0, 1 0, 1 1, 0 1, 0 0))", 4.0), options);
    }

    private static Map<Object, SimpleFeature> summarize(SimpleFeatureCollection input, SummarizeWithinOption options)
            throws Exception {
        // Both boundaries are 2x2 squares sharing the edge x = 2.
        SimpleFeatureCollection boundaries = layer("name",
                "POLYGON ((0 0, 2 0, 2 2, 0 2, 0 0))", "L", "POLYGON ((2 0, 4 0, 4 2, 2 2, 2 0))", "R");
        // toMap throws IllegalStateException on a repeated key; the boundary names L and R are
        // distinct, so each output feature gets its own entry.
        return DataUtilities.list(new SummarizeWithinProcessor().run(boundaries, input, options)).stream()
                .collect(Collectors.toMap(f -> f.getAttribute("name"), f -> f));
    }

    @Test
    void weightsSumAndAverageByShareOfSplitPolygon() throws Exception {
        Map<Object, SimpleFeature> out = summarize(SummarizeWithinOption.defaultOption("SUM.v, AVG.v, sum.v"));
        // L: 10 * 0.5 + 4 * 1 = 9 over weight 1.5; R: 10 * 0.5 = 5 over weight 0.5.
        assertEquals(9.0, (Double) out.get("L").getAttribute("SUM.v"), 1e-9);
        // The mean is 9 over a weight of 1.5, giving 6.
        assertEquals(6.0, (Double) out.get("L").getAttribute("AVG.v"), 1e-9);
        assertEquals(5.0, (Double) out.get("R").getAttribute("SUM.v"), 1e-9);
        // 5 over a weight of 0.5 gives 10, as the weighted mean of a single value is that value.
        assertEquals(10.0, (Double) out.get("R").getAttribute("AVG.v"), 1e-9);
        // A lower-case prefix gives the same figure.
        assertEquals(9.0, (Double) out.get("L").getAttribute("sum.v"), 1e-9);
    }

    /** Two unit squares at the origin under an Object column "v": one holds 4.0, the other a text. */
    static SimpleFeatureCollection numberAndText() throws Exception {
        // An Object-typed column lets one feature hold a Double and the other a String.
        SimpleFeatureType type = DataUtilities.createType("in", "geom:Polygon,v:java.lang.Object");
        Geometry unit = new WKTReader().read("POLYGON ((0 0, 1 0, 1 1, 0 1, 0 0))");
        // Both features share the same unit square, which lies wholly in L and does not reach R.
        return DataUtilities.collection(List.of(SimpleFeatureBuilder.build(type, new Object[] {unit, 4.0}, null),
                SimpleFeatureBuilder.build(type, new Object[] {unit, "n/a"}, null)));
    }

    @Test
    void skipsTextValuesAndTypesEmptyBoundariesAlike() throws Exception {
        // The mean and deviation use only 4.0, giving 4 and 0, yet COUNT.v comes out as 2 and so
        // includes the text row.
        Map<Object, SimpleFeature> out = summarize(numberAndText(), SummarizeWithinOption.defaultOption("AVG.v, STD.v, COUNT.v"));
        assertEquals(4.0, (Double) out.get("L").getAttribute("AVG.v"), 1e-9);
        assertEquals(0.0, (Double) out.get("L").getAttribute("STD.v"), 1e-9);
        assertEquals(2L, out.get("L").getAttribute("COUNT.v"));
        // R holds nothing, yet its columns have L's types.
        SimpleFeatureType right = out.get("R").getFeatureType();
        // The bindings are checked on R's schema, where no input contributes a value.
        assertEquals(Double.class, right.getDescriptor("AVG.v").getType().getBinding());
        assertEquals(Long.class, right.getDescriptor("COUNT.v").getType().getBinding());
    }

    @Test
    void addsGeometrySummaryFields() throws Exception {
        // The first constructor argument is the geometry summary flag, set here so that the
        // summarize_ fields appear.
        SimpleFeature left = summarize(new SummarizeWithinOption(true, "COUNT.v", null)).get("L");
        // Half of the area-4 polygon plus the unit square.
        assertEquals(3.0, (Double) left.getAttribute("summarize_area"), 1e-9);
        // summarize_count compares equal to an int, while COUNT.v is a Long.
        assertEquals(2, left.getAttribute("summarize_count"));
        assertEquals(2L, left.getAttribute("COUNT.v"));
    }
}
