/*
 * Tests getVectorClassification on a point layer whose "v" attribute holds 0, 5, 10 and 20,
 * checking the bounds of two equal intervals.
 */
package com.bellalio.sa.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.geotools.process.classify.ClassificationMethod;
import org.jaitools.numeric.Range;
import org.jaitools.numeric.Statistic;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.io.WKTReader;

class ClassificationUtilsTest {

    @Test
    void splitsAttributeIntoEqualIntervals() throws Exception {
        WKTReader wkt = new WKTReader();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (double v : new double[] {0, 5, 10, 20}) {
            // Each point also sits at x = v; the classification reads the "v" attribute.
            rows.add(Map.of("geom", wkt.read("POINT (" + v + " 0)"), "v", v));
        }
        List<Range> ranges = ClassificationUtils.getVectorClassification(
                TestUtils.createFeatureCollection("l", "geom", rows, CRSUtils.WGS84), "v",
                Set.of(Statistic.MEAN), 2, ClassificationMethod.EQUAL_INTERVAL, null, null);
        // (20 - 0) / 2 = 10 gives the ranges 0 to 10 and 10 to 20, which share the break at 10.
        assertEquals(List.of(0.0, 10.0, 10.0, 20.0), List.of(ranges.get(0).getMin(), ranges.get(0).getMax(),
                ranges.get(1).getMin(), ranges.get(1).getMax()));
    }
}
