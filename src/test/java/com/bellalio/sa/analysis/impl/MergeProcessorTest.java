/*
 * Tests MergeProcessor on one-feature WGS84 layers. The output schema joins the fields of both
 * layers, with the geometry first. A mapping can rename fields, so that two differently named
 * fields land in one column, and an optional "Source" field labels each feature "Primary" or
 * "Secondary". Merging point layers turns the geometry into MultiPoint. The tests also check
 * rejection of mismatched geometry types and of an existing "Source" field when a source field is
 * asked for.
 */
package com.bellalio.sa.analysis.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bellalio.sa.AnalysisException;
import com.bellalio.sa.option.merge.MergeOption;
import com.bellalio.sa.util.CRSUtils;
import com.bellalio.sa.util.TestUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.data.DataUtilities;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.io.WKTReader;

class MergeProcessorTest {

    /** A one-feature layer with the given geometry and one attribute. */
    private static SimpleFeatureCollection layer(String wkt, String attr, Object value) throws Exception {
        // LinkedHashMap keeps "geom" before the attribute, so the geometry is the layer's first
        // attribute.
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("geom", new WKTReader().read(wkt));
        f.put(attr, value);
        return TestUtils.createFeatureCollection("l", "geom", List.of(f), CRSUtils.WGS84);
    }

    private static List<SimpleFeature> merge(SimpleFeatureCollection a, SimpleFeatureCollection b, MergeOption o)
            throws Exception {
        return DataUtilities.list(new MergeProcessor().run(a, b, o));
    }

    @Test
    void unionsFieldsAndAddsSourceField() throws Exception {
        List<SimpleFeature> out = merge(layer("POINT (0 0)", "a", 1), layer("POINT (1 1)", "b", "x"),
                new MergeOption(true, true));
        // The collection orders features by generated ID, so they are picked by their source label.
        Map<Object, SimpleFeature> bySource = out.stream().collect(Collectors.toMap(f -> f.getAttribute("Source"), f -> f));
        SimpleFeature primary = bySource.get("Primary"), secondary = bySource.get("Secondary");
        // Fields are unioned in order: the primary's fields first, then the secondary's new ones,
        // then Source.
        assertEquals(List.of("geom", "a", "b", "Source"), primary.getFeatureType().getAttributeDescriptors()
                .stream().map(d -> d.getLocalName()).toList());
        assertEquals(1, primary.getAttribute("a"));
        // A field present only in the other layer is null on this feature.
        assertNull(primary.getAttribute("b"));
        assertEquals("x", secondary.getAttribute("b"));
        // The merged geometry type is MultiPoint, so a single point from either layer is stored as
        // a MultiPoint.
        assertInstanceOf(MultiPoint.class, secondary.getDefaultGeometry());
    }

    @Test
    void renamesFieldsThroughMapping() throws Exception {
        List<SimpleFeature> out = merge(layer("POINT (0 0)", "pop", 5), layer("POINT (1 1)", "pop", 7),
                new MergeOption(false, true, Map.of("pop", "population")));
        // Both layers' "pop" values end up under "population", so the set holds 5 and 7.
        assertEquals(Set.of(5, 7), out.stream().map(f -> f.getAttribute("population")).collect(Collectors.toSet()));
        // After the rename, the old name has no descriptor in the output schema.
        assertNull(out.get(0).getFeatureType().getDescriptor("pop"));
    }

    @Test
    void mappedFieldKeepsEachLayersOwnValues() throws Exception {
        List<SimpleFeature> out = merge(layer("POINT (1 1)", "pop", 5), layer("POINT (2 2)", "people", 9),
                new MergeOption(true, true, Map.of("people", "pop")));
        // Mapping "people" to "pop" puts the secondary's 9 into the primary's column, and each
        // feature keeps its own value.
        assertEquals(Set.of("Primary 5", "Secondary 9"),
                out.stream().map(f -> f.getAttribute("Source") + " " + f.getAttribute("pop")).collect(Collectors.toSet()));
    }

    @Test
    void secondaryGeometryUnderAnotherNameAddsNoColumn() throws Exception {
        // The secondary's geometry attribute is named "the_geom", not "geom".
        SimpleFeatureCollection other = TestUtils.createFeatureCollection("o", "the_geom",
                Map.of("the_geom", new WKTReader().read("POINT (1 1)"), "a", 2), CRSUtils.WGS84);
        List<SimpleFeature> out = merge(layer("POINT (0 0)", "a", 1), other, new MergeOption(true, true));
        // The secondary's geometry fills the output geometry rather than adding a column, and the
        // shared "a" stays a single column.
        assertEquals(List.of("geom", "a", "Source"), out.get(0).getFeatureType().getAttributeDescriptors()
                .stream().map(d -> d.getLocalName()).toList());
    }

    @Test
    void rejectsIncompatibleGeometryTypes() throws Exception {
        // A closed triangle, so the failure comes from the point-versus-polygon clash, not from
        // bad WKT.
        SimpleFeatureCollection polygons = layer("POLYGON ((0 0, 1 0, 1 1, 0 0))", "a", 1);
        assertThrows(AnalysisException.class,
                () -> merge(layer("POINT (0 0)", "a", 1), polygons, MergeOption.DEFAULT));
    }

    @Test
    void rejectsExistingSourceFieldWhenSourceIsAsked() throws Exception {
        SimpleFeatureCollection withSource = layer("POINT (1 1)", "Source", "s");
        // With a source field requested, a "Source" attribute already in an input layer fails with
        // AnalysisException.
        assertThrows(AnalysisException.class,
                () -> merge(layer("POINT (0 0)", "a", 1), withSource, new MergeOption(true, true)));
    }
}
