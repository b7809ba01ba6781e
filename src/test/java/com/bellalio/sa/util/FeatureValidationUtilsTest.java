/*
 * Tests that FeatureValidationUtils.validateStatisticsFields accepts a comma-separated list of
 * PREFIX.attribute entries and rejects malformed entries, unknown prefixes and attributes missing
 * from the layer. Each rejection is checked by the start of its IllegalArgumentException message.
 */
package com.bellalio.sa.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.io.WKTReader;

class FeatureValidationUtilsTest {

    /**
     * Built once and only read by the tests, so it can be static and shared.
     */
    private static SimpleFeatureCollection layer;

    @BeforeAll
    static void makeLayer() throws Exception {
        // One point feature whose only non-geometry attribute is "pop", so SUM.pop resolves and
        // SUM.area does not.
        layer = TestUtils.createFeatureCollection("l", "geom",
                Map.of("geom", new WKTReader().read("POINT (0 0)"), "pop", 1.0), CRSUtils.WGS84);
    }

    private static void assertRejected(String fields, String messageStart) {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> FeatureValidationUtils.validateStatisticsFields(layer, fields));
        // The actual message is the failure text, so a mismatch shows what was thrown.
        assertTrue(e.getMessage().startsWith(messageStart), e.getMessage());
    }

    @Test
    void acceptsWellFormedList() {
        assertDoesNotThrow(() -> FeatureValidationUtils.validateStatisticsFields(layer, "SUM.pop, MEAN.pop"));
    }

    @Test
    void rejectsBadFormat() {
        // A missing dot, an empty prefix, an empty attribute and an empty entry between two
        // commas.
        for (String fields : new String[] {"SUMpop", ".pop", "SUM.", "SUM.pop,,MAX.pop"}) {
            assertRejected(fields, "Invalid statistics field format");
        }
    }

    @Test
    void rejectsUnknownPrefix() {
        assertRejected("FOO.pop", "Invalid statistics prefix");
    }

    @Test
    void rejectsUnknownAttribute() {
        assertRejected("SUM.area", "Attribute 'area' does not exist");
    }
}
