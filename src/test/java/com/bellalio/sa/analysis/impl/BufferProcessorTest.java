/*
 * Tests BufferProcessor on one-feature layers built with TestUtils. They cover how the distance is
 * read: in CRS units for EPSG:3857 and as metres turned into degrees for WGS84. They also check
 * that attributes are carried over, that a negative distance can split a polygon into a
 * MultiPolygon, that an empty geometry gives an empty Polygon, and that an empty collection is
 * rejected.
 */
package com.bellalio.sa.analysis.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellalio.sa.AnalysisException;
import com.bellalio.sa.option.buffer.BufferOption;
import com.bellalio.sa.util.CRSUtils;
import com.bellalio.sa.util.TestUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.data.DataUtilities;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.referencing.CRS;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.WKTReader;

class BufferProcessorTest {

    /** Buffers one point at the origin, named "a", and returns the buffered feature. */
    private static SimpleFeature bufferOrigin(CoordinateReferenceSystem crs, double distance) throws Exception {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("geom", new WKTReader().read("POINT (0 0)"));
        f.put("name", "a");
        SimpleFeatureCollection in = TestUtils.createFeatureCollection("pts", "geom", List.of(f), crs);
        // DataUtilities.first returns the single output feature, because the input layer holds
        // exactly one point.
        return DataUtilities.first(new BufferProcessor().run(in, new BufferOption(distance)));
    }

    @Test
    void buffersByDistanceInProjectedUnitsAndKeepsAttributes() throws Exception {
        SimpleFeature out = bufferOrigin(CRS.decode("EPSG:3857"), 10);
        Geometry g = (Geometry) out.getDefaultGeometry();
        assertEquals(Polygon.class, g.getClass());
        // The buffer of the origin by 10 has a vertex at (10, 0), so the envelope's max X equals
        // the distance exactly.
        assertEquals(10.0, g.getEnvelopeInternal().getMaxX(), 1e-9);
        assertEquals("a", out.getAttribute("name"));
    }

    @Test
    void turnsMetresIntoDegreesInGeographicCrs() throws Exception {
        Geometry g = (Geometry) bufferOrigin(CRSUtils.WGS84, 1000).getDefaultGeometry();
        // 1000 divided by 111319.49079327358 is about 0.008983 degrees, which the buffer's
        // half-width must match to 1e-12.
        assertEquals(1000 / 111319.49079327358, g.getEnvelopeInternal().getMaxX(), 1e-12);
    }

    @Test
    void keepsBothPartsOfASplitPolygonAndGivesEmptyPolygonForEmptyGeometry() throws Exception {
        // Shrunk by 0.6, the corridor of height 1 between the two 3x3 squares vanishes.
        Geometry split = bufferIn3857("POLYGON ((0 0, 3 0, 3 1, 5 1, 5 0, 8 0, 8 3, 5 3, 5 2, 3 2, 3 3, 0 3, 0 0))", -0.6);
        assertInstanceOf(MultiPolygon.class, split);
        assertEquals(2, split.getNumGeometries());
        // An empty point still yields a feature; its geometry is an empty Polygon, not null.
        Geometry empty = bufferIn3857("POINT EMPTY", 1);
        assertInstanceOf(Polygon.class, empty);
        assertTrue(empty.isEmpty());
    }

    private static Geometry bufferIn3857(String wkt, double distance) throws Exception {
        // Uses the single-map overload of createFeatureCollection, so the layer has only the
        // geometry attribute.
        SimpleFeatureCollection in = TestUtils.createFeatureCollection("l", "geom",
                Map.of("geom", new WKTReader().read(wkt)), CRS.decode("EPSG:3857"));
        return (Geometry) DataUtilities.first(new BufferProcessor().run(in, new BufferOption(distance))).getDefaultGeometry();
    }

    @Test
    void rejectsEmptyInput() {
        SimpleFeatureCollection empty = TestUtils.createEmptyFeatureCollection("e", "geom", Point.class, CRSUtils.WGS84);
        // An empty collection fails with AnalysisException before any buffering happens.
        assertThrows(AnalysisException.class, () -> new BufferProcessor().run(empty, new BufferOption(1)));
    }
}
