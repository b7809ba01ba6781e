/*
 * Tests IntersectProcessor on square layers, where each square has a shared "id" attribute and one
 * attribute named after its layer. The intersect helper overlaps one primary square with a
 * secondary square and touches a second one along an edge. The tests check which attributes are
 * joined and how clashing names are prefixed, the ONLY_IDS mode, and that an overlap is kept as a
 * polygon. They also check that a polygon output type leaves out the mere edge touch.
 */
package com.bellalio.sa.analysis.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bellalio.sa.option.AttributeJoinMode;
import com.bellalio.sa.option.OutputGeometryType;
import com.bellalio.sa.option.intersect.IntersectOption;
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

class IntersectProcessorTest {

    /** Squares of the given size at the given lower-left corners, with "id" (shared) and a layer-specific attribute. */
    private static SimpleFeatureCollection squares(String attr, double size, double... corners) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        // corners holds x, y pairs, so i steps by 2 and i / 2 is the square's index.
        for (int i = 0; i < corners.length; i += 2) {
            double x = corners[i], y = corners[i + 1];
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("geom", new WKTReader().read(String.format("POLYGON ((%s %s, %s %s, %s %s, %s %s, %s %s))",
                    x, y, x + size, y, x + size, y + size, x, y + size, x, y)));
            // Both layers get "id", which forces the output to prefix it with primary_ and
            // secondary_.
            f.put("id", i / 2);
            f.put(attr, attr + i / 2);
            rows.add(f);
        }
        return TestUtils.createFeatureCollection(attr, "geom", rows, CRSUtils.WGS84);
    }

    private static SimpleFeatureCollection intersect(AttributeJoinMode mode, OutputGeometryType type) throws Exception {
        // The primary square overlaps the first secondary square and touches the second along x = 2.
        return new IntersectProcessor().run(squares("p", 2, 0, 0), squares("s", 2, 1, 1, 2, 0),
                new IntersectOption(mode, type, 0));
    }

    @Test
    void joinsAllAttributesAndPrefixesSharedNames() throws Exception {
        SimpleFeatureCollection out = intersect(AttributeJoinMode.ALL, OutputGeometryType.AUTO);
        // Under AUTO only the overlap with the first secondary square gives a feature; the edge
        // touch gives none.
        assertEquals(1, out.size());
        SimpleFeature f = DataUtilities.first(out);
        // Attribute order is the primary's attributes first, then the secondary's, with the
        // geometry last.
        assertEquals(List.of(0, "p0", 0, "s0"), f.getAttributes().subList(0, 4));
        assertEquals(List.of("primary_id", "p", "secondary_id", "s", "geom"),
                f.getFeatureType().getAttributeDescriptors().stream().map(d -> d.getLocalName()).toList());
        // The overlap is [1,2] x [1,2], of area 1.
        assertEquals(1.0, ((Geometry) f.getDefaultGeometry()).getArea(), 1e-9);
    }

    @Test
    void onlyIdsKeepsJustTheGeometry() throws Exception {
        SimpleFeature f = DataUtilities.first(intersect(AttributeJoinMode.ONLY_IDS, OutputGeometryType.AUTO));
        // ONLY_IDS leaves just the geometry attribute.
        assertEquals(1, f.getAttributeCount());
    }

    @Test
    void overlapThatAlsoSharesEdgesKeepsItsPolygon() throws Exception {
        // The secondary overlaps [1,2]x[0,1] of the primary square and runs along its top and right edges.
        SimpleFeatureCollection hook = TestUtils.createFeatureCollection("s", "geom",
                Map.of("geom", new WKTReader().read("POLYGON ((1 0, 3 0, 3 3, 0 3, 0 2, 2 2, 2 1, 1 1, 1 0))")), CRSUtils.WGS84);
        SimpleFeatureCollection out = new IntersectProcessor().run(squares("p", 2, 0, 0), hook, IntersectOption.defaultOptions());
        // The polygon part of area 1 is kept even though the shapes also share edge segments.
        assertEquals(1.0, ((Geometry) DataUtilities.first(out).getDefaultGeometry()).getArea(), 1e-9);
    }

    @Test
    void polygonOutputLeavesOutLineTouch() throws Exception {
        // With POLYGON output the x = 2 touch adds no feature, leaving only the unit overlap.
        assertEquals(1, intersect(AttributeJoinMode.ALL, OutputGeometryType.POLYGON).size());
        assertEquals(1, intersect(AttributeJoinMode.ALL, OutputGeometryType.LINE).size());
    }
}
