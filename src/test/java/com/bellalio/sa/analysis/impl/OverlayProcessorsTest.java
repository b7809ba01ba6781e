/*
 * Tests UnionProcessor, DissolveProcessor, ExtractProcessor, JoinFeaturesProcessor,
 * AggregatePointsProcessor and GeometryMetricsProcessor.calculateArea on small WGS84 layers of
 * squares and points. The helpers build each feature with "geom" first and then ordered name/value
 * pairs. They read results back as schema names, as attribute lists keyed by one attribute, or as
 * feature IDs keyed by one attribute, so the tests do not rely on output order. Statistics are
 * requested as "FUNCTION.field" strings and show up as FUNCTION_field attributes.
 */
package com.bellalio.sa.analysis.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bellalio.sa.AnalysisException;
import com.bellalio.sa.option.AttributeJoinMode;
import com.bellalio.sa.option.aggregatepoints.AggregatePointsOption;
import com.bellalio.sa.option.dissolve.DissolveOption;
import com.bellalio.sa.option.extract.ExtractOption;
import com.bellalio.sa.option.joinFeatures.JoinFeaturesOption;
import com.bellalio.sa.option.union.UnionOption;
import com.bellalio.sa.util.CRSUtils;
import com.bellalio.sa.util.FilterUtils;
import com.bellalio.sa.util.TestUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.geotools.api.data.Join;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.data.DataUtilities;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;

class OverlayProcessorsTest {

    private static final GeometryFactory GF = new GeometryFactory();

    private static Geometry square(double x, double y, double size) {
        // toGeometry returns a Polygon for an envelope of nonzero size, so every square here is a
        // polygon.
        return GF.toGeometry(new Envelope(x, x + size, y, y + size));
    }

    private static Geometry point(double x, double y) {
        return GF.createPoint(new Coordinate(x, y));
    }

    /** One feature: the geometry "geom", then name/value pairs in order (nulls allowed). */
    private static Map<String, Object> row(Geometry geom, Object... pairs) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("geom", geom);
        // pairs must alternate String name and value; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            row.put((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }

    @SafeVarargs
    private static SimpleFeatureCollection layer(Map<String, Object>... rows) {
        return TestUtils.createFeatureCollection("layer", "geom", Arrays.asList(rows), CRSUtils.WGS84);
    }

    private static List<SimpleFeature> list(SimpleFeatureCollection collection) {
        return DataUtilities.list(collection);
    }

    private static List<String> names(SimpleFeatureCollection collection) {
        return collection.getSchema().getAttributeDescriptors().stream().map(AttributeDescriptor::getLocalName).toList();
    }

    /** The given attributes of each feature, by the value of its key attribute. */
    private static Map<Object, List<Object>> rows(SimpleFeatureCollection collection, String key, String... attributes) {
        Map<Object, List<Object>> rows = new HashMap<>();
        for (SimpleFeature f : list(collection)) {
            // When two features share a key value, the later one overwrites the earlier; with no
            // attributes, each value is an empty list.
            rows.put(f.getAttribute(key), Arrays.stream(attributes).map(f::getAttribute).toList());
        }
        return rows;
    }

    /** The feature ids, by the value of the key attribute. */
    private static Map<Object, String> idsBy(SimpleFeatureCollection collection, String key) {
        Map<Object, String> ids = new HashMap<>();
        // Feature IDs let a test check that a processor keeps the input IDs rather than making new
        // ones.
        list(collection).forEach(f -> ids.put(f.getAttribute(key), f.getID()));
        return ids;
    }

    private static double area(SimpleFeature feature) {
        return ((Geometry) feature.getDefaultGeometry()).getArea();
    }

    /** Squares (0,0) and (1,0) share k = "A" (pop 1 and 3), (0,5) and (1,5) share "B" (10 and 20). */
    private static final SimpleFeatureCollection FOUR_SQUARES = layer(
            row(square(0, 0, 1), "k", "A", "pop", 1), row(square(1, 0, 1), "k", "A", "pop", 3),
            row(square(0, 5, 1), "k", "B", "pop", 10), row(square(1, 5, 1), "k", "B", "pop", 20));

    @Test
    void unionSplitsTwoOverlappingSquaresIntoThreePieces() throws Exception {
        SimpleFeatureCollection result = new UnionProcessor().run(
                layer(row(square(0, 0, 2), "name", "x", "a", 1)),
                layer(row(square(1, 1, 2), "name", "y", "b", 2)), UnionOption.DEFAULT);

        // "name" is in both layers, so it is prefixed per layer, while "a" and "b" keep their
        // names.
        assertEquals(List.of("geom", "primary_name", "a", "secondary_name", "b"), names(result));
        // The geometry is typed MultiPolygon even where a piece is a single polygon.
        assertEquals(MultiPolygon.class, result.getSchema().getGeometryDescriptor().getType().getBinding());
        assertEquals(CRSUtils.WGS84, result.getSchema().getCoordinateReferenceSystem());
        // The overlap carries both layers' attributes, each remainder only its own layer's
        Map<List<Object>, Double> areaByAttributes = new HashMap<>();
        for (SimpleFeature f : list(result)) {
            // Arrays.asList is used because List.of rejects the null of an attribute missing on a
            // piece.
            areaByAttributes.put(Arrays.asList(f.getAttribute("a"), f.getAttribute("b")), area(f));
        }
        // The squares overlap in [1,2] x [1,2] (area 1), leaving 4 − 1 = 3 of each square on its
        // own.
        assertEquals(Map.of(List.of(1, 2), 1.0, Arrays.asList(1, null), 3.0, Arrays.asList(null, 2), 3.0),
                areaByAttributes);
        // The three pieces add up to the union's area, 7, so nothing is lost or counted twice.
        assertEquals(square(0, 0, 2).union(square(1, 1, 2)).getArea(),
                areaByAttributes.values().stream().mapToDouble(Double::doubleValue).sum(), 1e-9);
    }

    @Test
    void unionWithOnlyIdsKeepsTheGeometryAlone() throws Exception {
        SimpleFeatureCollection result = new UnionProcessor().run(layer(row(square(0, 0, 2), "name", "A")),
                layer(row(square(1, 1, 2), "code", 7)), new UnionOption(AttributeJoinMode.ONLY_IDS));

        assertEquals(List.of("geom"), names(result));
        // Each of the three pieces holds only its geometry.
        assertEquals(List.of(1, 1, 1), list(result).stream().map(SimpleFeature::getAttributeCount).toList());
    }

    @Test
    void dissolveMergesEachValueAndSummarisesIt() throws Exception {
        SimpleFeatureCollection result = new DissolveProcessor().run(FOUR_SQUARES,
                new DissolveOption("k", "SUM.pop,MEAN.pop", true));

        // A sums 1 + 3 = 4 with mean 2; B sums 10 + 20 = 30 with mean 15.
        assertEquals(Map.of("A", List.of(4.0, 2.0), "B", List.of(30.0, 15.0)), rows(result, "k", "SUM_pop", "MEAN_pop"));
        // Each key merges two adjacent unit squares, giving area 2.
        assertEquals(List.of(2.0, 2.0), list(result).stream().map(OverlayProcessorsTest::area).toList());
    }

    @Test
    void dissolveKeepsDisjointPartsApartOnlyWithoutMultiPart() throws Exception {
        SimpleFeatureCollection apart = layer(row(square(0, 0, 1), "k", "A"), row(square(5, 0, 1), "k", "A"));

        // With the flag false, the two disjoint "A" squares stay as two features.
        assertEquals(2, new DissolveProcessor().run(apart, new DissolveOption("k", null, false)).size());
        SimpleFeatureCollection merged = new DissolveProcessor().run(apart, new DissolveOption("k", null, true));
        // With the flag true they form one feature of two parts; only the first feature is
        // checked.
        assertEquals(2, ((Geometry) list(merged).get(0).getDefaultGeometry()).getNumGeometries());
    }

    @Test
    void statisticsPrefixesTakeAnyCaseAndVarianceIsThePopulationOne() throws Exception {
        SimpleFeatureCollection result = new DissolveProcessor().run(FOUR_SQUARES,
                new DissolveOption("k", "sum.pop,STD.pop,var.pop", true));

        // B: 10 and 20 around a mean of 15 give a population variance of 25
        assertEquals(List.of(30.0, 5.0, 25.0), rows(result, "k", "SUM_pop", "STD_pop", "VAR_pop").get("B"));
    }

    @Test
    void aStatisticsFieldThatDoesNotExistIsRejected() {
        // A statistics field missing from the layer fails with IllegalArgumentException, not
        // AnalysisException.
        assertThrows(IllegalArgumentException.class, () -> new DissolveProcessor().run(FOUR_SQUARES,
                new DissolveOption("k", "SUM.nope", true)));
    }

    @Test
    void extractKeepsTheMatchingFeaturesWithOnlyTheChosenAttributes() throws Exception {
        SimpleFeatureCollection input = layer(row(square(0, 0, 1), "name", "a", "pop", 1),
                row(square(2, 0, 1), "name", "b", "pop", 2), row(square(4, 0, 1), "name", "c", "pop", 3));

        SimpleFeatureCollection result = new ExtractProcessor().run(input,
                new ExtractOption(FilterUtils.parseFilter("pop >= 2"), "name"));

        assertEquals(List.of("geom", "name"), names(result));
        // With no attributes requested, rows yields empty lists, so this checks only that the
        // names are b and c.
        assertEquals(Map.of("b", List.of(), "c", List.of()), rows(result, "name"));
        Map<Object, String> ids = idsBy(input, "name");
        ids.remove("a");
        // The kept features hold the same IDs as in the input.
        assertEquals(ids, idsBy(result, "name"));
    }

    @Test
    void joinFeaturesMatchesKeysAsTextForInnerAndOuterJoins() throws Exception {
        SimpleFeatureCollection input = layer(row(square(0, 0, 1), "id", 1, "name", "in1"),
                row(square(2, 0, 1), "id", 2, "name", "in2"), row(square(4, 0, 1), "id", 3, "name", "in3"));
        // The key layer stores its codes as Long while the input's ids are Integer, so matching
        // works only on the values' text.
        SimpleFeatureCollection keys = layer(row(square(0, 0, 1), "code", 2L, "name", "k2", "val", 20.0),
                row(square(0, 0, 1), "code", 1L, "name", "k1", "val", 10.0));

        SimpleFeatureCollection inner = new JoinFeaturesProcessor().run(input, keys,
                new JoinFeaturesOption("id", "code", Join.Type.INNER));
        SimpleFeatureCollection outer = new JoinFeaturesProcessor().run(input, keys,
                new JoinFeaturesOption("id", "code", Join.Type.OUTER));

        // The clashing "name" from the key layer becomes "join_name"; the key field "code" is not
        // added.
        assertEquals(List.of("geom", "id", "name", "join_name", "val"), names(outer));
        // The inner join holds only ids 1 and 2, since id 3 has no matching code.
        assertEquals(Map.of(1, List.of("in1", "k1", 10.0), 2, List.of("in2", "k2", 20.0)),
                rows(inner, "id", "name", "join_name", "val"));
        // The outer join keeps id 3 with null joined values.
        assertEquals(Arrays.asList("in3", null, null), rows(outer, "id", "name", "join_name", "val").get(3));
        // The outer join keeps every input feature under its input ID.
        assertEquals(idsBy(input, "id"), idsBy(outer, "id"));
    }

    @Test
    void aggregatePointsCountsAndSumsThePointsOfEachPolygon() throws Exception {
        SimpleFeatureCollection zones = layer(row(square(0, 0, 10), "zone", "Z1"),
                row(square(20, 0, 10), "zone", "Z2"), row(square(40, 0, 5), "zone", "Z3"));
        SimpleFeatureCollection points = layer(row(point(1, 1), "v", 2), row(point(2, 2), "v", 5),
                row(point(21, 1), "v", 4), row(point(90, 90), "v", 100));

        SimpleFeatureCollection result = new AggregatePointsProcessor().run(zones, points,
                new AggregatePointsOption("n", "SUM.v"));

        // Z1 holds (1,1) and (2,2), count 2 and sum 7.0; Z2 holds (21,1); (90,90) falls in no
        // zone; Z3 has count 0 and a null sum.
        assertEquals(Map.of("Z1", List.of(2, 7.0), "Z2", List.of(1, 4.0), "Z3", Arrays.asList(0, null)),
                rows(result, "zone", "n", "SUM_v"));
        // points given as boundaries
        assertThrows(AnalysisException.class, () -> new AggregatePointsProcessor().run(points, points,
                new AggregatePointsOption("n", null)));
    }

    @Test
    void calculateAreaSumsAllOrOnlyTheFilteredFeatures() {
        SimpleFeatureCollection input = layer(row(square(0, 0, 2), "pop", 1), row(square(5, 0, 3), "pop", 2));
        GeometryMetricsProcessor metrics = new GeometryMetricsProcessor();

        // The squares have areas 4 and 9, so the total is 13.
        assertEquals(13.0, metrics.calculateArea(input), 1e-9);
        assertEquals(9.0, metrics.calculateArea(input, FilterUtils.parseFilter("pop > 1")), 1e-9);
        // A filter that matches nothing gives an area of exactly 0.0.
        assertEquals(0.0, metrics.calculateArea(input, FilterUtils.parseFilter("pop > 5")));
    }
}
