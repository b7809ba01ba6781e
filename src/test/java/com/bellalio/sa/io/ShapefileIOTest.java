/*
 * Round-trips layers through ShapefileWriter and ShapefileReader. Each test writes layer.shp into
 * a fresh temporary directory, reads it back, and compares geometry, attributes and CRS. Passing
 * an EPSG code to the writer reprojects the output, while null keeps the layer's own CRS. The
 * reader also takes a filter. The cases cover polygon orientation, dbf field-name truncation,
 * reprojection to and from Web Mercator, attribute values when the geometry column comes last,
 * filtering, and a missing file.
 */
package com.bellalio.sa.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.referencing.CRS;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.WKTReader;

import com.bellalio.sa.analysis.impl.IntersectProcessor;
import com.bellalio.sa.option.intersect.IntersectOption;
import com.bellalio.sa.util.FilterUtils;
import com.bellalio.sa.util.TestUtils;

class ShapefileIOTest {

    /**
     * JUnit supplies a new directory for each test, so the fixed file name in write never meets an
     * earlier file.
     */
    @TempDir
    Path dir;

    /**
     * JUnit creates a new test instance per method by default, so each test gets its own reader.
     */
    private final ShapefileReader reader = new ShapefileReader();

    /** One feature per WKT, with a "name" and a long-named Integer attribute, in longitude/latitude. */
    private static SimpleFeatureCollection layer(String... wkts) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < wkts.length; i++) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("geom", new WKTReader().read(wkts[i]));
            row.put("name", "f" + i);
            // Values run 0, 10, 20 and so on, and the name is longer than the 10 characters a dbf
            // field name can hold.
            row.put("population_total", 10 * i);
            rows.add(row);
        }
        // Longitude-first EPSG:4326, so WKT x is read as longitude.
        return TestUtils.createFeatureCollection("in", "geom", rows, CRS.decode("EPSG:4326", true));
    }

    private String write(SimpleFeatureCollection layer, String epsg) throws IOException {
        String path = dir.resolve("layer.shp").toString();
        // A null epsg keeps the layer's CRS, as the first test shows by reading back an equal CRS.
        new ShapefileWriter().write(layer, path, epsg);
        return path;
    }

    private static List<SimpleFeature> list(SimpleFeatureCollection collection) {
        List<SimpleFeature> features = new ArrayList<>();
        // try-with-resources closes the iterator, which for a read collection also releases the
        // underlying file.
        try (SimpleFeatureIterator it = collection.features()) {
            while (it.hasNext()) {
                features.add(it.next());
            }
        }
        return features;
    }

    @Test
    void polygonsRoundTripWithAttributesAndCrs() throws Exception {
        // A counter-clockwise shell with a hole, and a plain square.
        SimpleFeatureCollection layer = layer("POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0), (2 2, 2 4, 4 4, 4 2, 2 2))",
                "POLYGON ((20 0, 20 5, 25 5, 25 0, 20 0))");
        SimpleFeatureCollection read = reader.read(write(layer, null));

        // The type name comes from the file name without its extension.
        assertEquals("layer", read.getSchema().getTypeName());
        assertTrue(CRS.equalsIgnoreMetadata(layer.getSchema().getCoordinateReferenceSystem(),
                read.getSchema().getCoordinateReferenceSystem()));
        List<SimpleFeature> expected = list(layer);
        List<SimpleFeature> features = list(read);
        assertEquals(2, features.size());
        // Records keep the order in which the writer's collection iterates.
        for (int i = 0; i < 2; i++) {
            SimpleFeature f = features.get(i);
            // The reader returns polygons as MultiPolygon under the_geom rather than the input
            // column name.
            MultiPolygon geom = (MultiPolygon) f.getAttribute("the_geom");
            assertTrue(((Geometry) expected.get(i).getDefaultGeometry()).equalsTopo(geom));
            // Shells are stored clockwise, whatever the input orientation.
            assertFalse(Orientation.isCCW(((Polygon) geom.getGeometryN(0)).getExteriorRing().getCoordinates()));
            // The name survives unchanged, being short enough for the dbf.
            assertEquals(expected.get(i).getAttribute("name"), f.getAttribute("name"));
            // The dbf cuts names to 10 characters.
            assertEquals(expected.get(i).getAttribute("population_total"), f.getAttribute("population"));
        }
    }

    @Test
    void pointsWrittenWithAnotherEpsgCodeAreReprojected() throws Exception {
        SimpleFeatureCollection read = reader.read(write(layer("POINT (10 20)"), "EPSG:3857"));

        assertTrue(CRS.equalsIgnoreMetadata(CRS.decode("EPSG:3857"), read.getSchema().getCoordinateReferenceSystem()));
        Coordinate c = ((Geometry) list(read).get(0).getDefaultGeometry()).getCoordinate();
        // Spherical Mercator on the WGS84 semi-major axis.
        double r = 6378137;
        // x is r times the longitude in radians: 6378137 * 0.17453 is about 1113195 m.
        assertEquals(r * Math.toRadians(10), c.x, 1e-6);
        // y is r * ln(tan(pi / 4 + latitude / 2)) with latitude 20 degrees in radians.
        assertEquals(r * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(20) / 2)), c.y, 1e-6);
    }

    @Test
    void reprojectionKeepsValuesUnderTheirNamesWhenGeometryIsLast() throws Exception {
        // IntersectProcessor puts the geometry after the attributes: [name, code, geom].
        CoordinateReferenceSystem mercator = CRS.decode("EPSG:3857");
        // 111319.49079327358 is 6378137 * pi / 180, so x maps back to exactly 1 degree, while y
        // comes back a hair under 1 degree, which is within the tolerance.
        String square = "POLYGON ((0 0, 111319.49079327358 0, 111319.49079327358 111319.49079327358, 0 111319.49079327358, 0 0))";
        SimpleFeatureCollection boxes = TestUtils.createFeatureCollection("a", "geom",
                Map.of("geom", new WKTReader().read(square), "name", "box"), mercator);
        SimpleFeatureCollection codes = TestUtils.createFeatureCollection("b", "geom",
                Map.of("geom", new WKTReader().read(square), "code", 7), mercator);
        // Two identical boxes intersect in one feature that carries both name and code.
        SimpleFeatureCollection intersection = new IntersectProcessor().run(boxes, codes, IntersectOption.defaultOptions());

        SimpleFeature f = list(reader.read(write(intersection, "EPSG:4326"))).get(0);
        assertEquals("box", f.getAttribute("name"));
        // The Integer code is read back as an Integer.
        assertEquals(7, f.getAttribute("code"));
        // One degree of longitude on the Mercator sphere; both axes come back near one degree.
        Envelope envelope = ((Geometry) f.getDefaultGeometry()).getEnvelopeInternal();
        assertEquals(1.0, envelope.getMaxX(), 1e-3);
        assertEquals(1.0, envelope.getMaxY(), 1e-3);
    }

    @Test
    void filterSelectsOnlyMatchingFeatures() throws Exception {
        String path = write(layer("POINT (0 0)", "POINT (1 1)", "POINT (2 2)", "POINT (3 3)"), null);

        // The filter uses the truncated field name "population", since that is what the dbf holds;
        // the values 0, 10, 20 and 30 leave f2 and f3.
        List<SimpleFeature> features = list(reader.read(path, FilterUtils.parseFilter("population >= 20")));
        // Sorted, so the check does not depend on the order in which the reader returns records.
        assertEquals(List.of("f2", "f3"), features.stream().map(f -> (String) f.getAttribute("name")).sorted().toList());
    }

    @Test
    void missingFileFails() {
        // The path is never written, so reading it must raise IOException.
        assertThrows(IOException.class, () -> reader.read(dir.resolve("none.shp").toString()));
    }
}
