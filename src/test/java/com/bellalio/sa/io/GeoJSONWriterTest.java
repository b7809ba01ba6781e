/*
 * Tests both GeoJSON serialisers by parsing their output back with json-simple.
 * toFeatureCollectionJSON must yield a FeatureCollection with a geometry and properties per
 * feature, and toGeometryArrayJSON a bare array of geometries. Both tests use the same two-point
 * layer.
 */
package com.bellalio.sa.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.bellalio.sa.util.TestUtils;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;

class GeoJSONWriterTest {

    /**
     * One default factory, shared by the points built in layer.
     */
    private static final GeometryFactory GF = new GeometryFactory();

    private static SimpleFeatureCollection layer() {
        // Coordinates are exact binary fractions, so the parsed doubles compare equal without a
        // tolerance.
        return TestUtils.createFeatureCollection("pts", "geom", List.of(
                Map.of("geom", GF.createPoint(new Coordinate(1.5, 2.25)), "name", "a", "count", 3),
                Map.of("geom", GF.createPoint(new Coordinate(-4.125, 0.5)), "name", "b", "count", 7)),
                DefaultGeographicCRS.WGS84);
    }

    @Test
    void featureCollectionHasGeometriesAndProperties() throws Exception {
        JSONObject json = (JSONObject) new JSONParser().parse(GeoJSONWriter.toFeatureCollectionJSON(layer()));
        assertEquals("FeatureCollection", json.get("type"));
        JSONArray features = (JSONArray) json.get("features");
        assertEquals(2, features.size());
        // Feature order is not fixed, so the features are looked up by name
        Map<Object, JSONObject> byName = new HashMap<>();
        for (Object f : features) {
            byName.put(((JSONObject) ((JSONObject) f).get("properties")).get("name"), (JSONObject) f);
        }
        JSONObject a = byName.get("a");
        JSONObject geometry = (JSONObject) a.get("geometry");
        assertEquals("Point", geometry.get("type"));
        // json-simple parses decimals as Double and arrays as JSONArray, which is a List and so
        // equals List.of.
        assertEquals(List.of(1.5, 2.25), geometry.get("coordinates"));
        // Whole numbers parse as Long, so the Integer 3 comes back as 3L.
        assertEquals(3L, ((JSONObject) a.get("properties")).get("count"));
        assertEquals(7L, ((JSONObject) byName.get("b").get("properties")).get("count"));
    }

    @Test
    void geometryArrayHoldsEachGeometry() throws Exception {
        JSONArray array = (JSONArray) new JSONParser().parse(GeoJSONWriter.toGeometryArrayJSON(layer()));
        assertEquals(2, array.size());
        List<Object> coordinates = array.stream().map(g -> ((JSONObject) g).get("coordinates")).toList();
        // containsAll, because the order of the array entries is not relied upon.
        assertTrue(coordinates.containsAll(List.of(List.of(1.5, 2.25), List.of(-4.125, 0.5))));
        // Only the first entry's type is checked; both inputs are points.
        assertEquals("Point", ((JSONObject) array.get(0)).get("type"));
    }
}
