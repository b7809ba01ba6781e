/*
 * Tests FilterUtils.parseFilter on both OGC XML and ECQL text. The XML and ECQL forms of the same
 * comparison must select the same features from a small point layer. Well-formed XML that is not a
 * filter must be rejected with IllegalArgumentException, and so must unclosed XML. Selections are
 * compared as sets of the "v" attribute.
 */
package com.bellalio.sa.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.geotools.api.filter.Filter;
import org.geotools.data.DataUtilities;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;

class FilterUtilsTest {

    private static final GeometryFactory GF = new GeometryFactory();

    /**
     * Gives the "v" values of the features the filter keeps. It collects them as a set, so the
     * comparison ignores order.
     */
    private static Set<Object> selected(SimpleFeatureCollection layer, Filter filter) {
        return DataUtilities.list(layer.subCollection(filter)).stream()
                .map(f -> f.getAttribute("v")).collect(Collectors.toSet());
    }

    @Test
    void ogcXmlSelectsLikeEcql() {
        // The values 1, 2 and 3 give "v > 2" exactly one match, v = 3.
        SimpleFeatureCollection layer = TestUtils.createFeatureCollection("l", "geom", List.of(
                Map.of("geom", GF.createPoint(new Coordinate(0, 0)), "v", 1),
                Map.of("geom", GF.createPoint(new Coordinate(1, 0)), "v", 2),
                Map.of("geom", GF.createPoint(new Coordinate(2, 0)), "v", 3)),
                DefaultGeographicCRS.WGS84);
        Filter xml = FilterUtils.parseFilter("<ogc:Filter xmlns:ogc=\"http://www.opengis.net/ogc\">"
                + "<ogc:PropertyIsGreaterThan><ogc:PropertyName>v</ogc:PropertyName>"
                + "<ogc:Literal>2</ogc:Literal></ogc:PropertyIsGreaterThan></ogc:Filter>");
        assertEquals(Set.of(3), selected(layer, xml));
        // The ECQL text states the same comparison as the XML, so both filters must keep the same
        // features.
        assertEquals(selected(layer, FilterUtils.parseFilter("v > 2")), selected(layer, xml));
    }

    @Test
    void nonFilterXmlAndMalformedInputAreRejected() {
        // The XML is well formed but has no filter element.
        assertThrows(IllegalArgumentException.class, () -> FilterUtils.parseFilter("<a><b/></a>"));
        // Elements that are never closed.
        assertThrows(IllegalArgumentException.class, () -> FilterUtils.parseFilter("<Filter><PropertyIsGreaterThan>"));
    }
}
