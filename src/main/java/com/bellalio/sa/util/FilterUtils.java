/*
 * Parses a filter string into a GeoTools Filter. After trimming, text starting with '<' is read as
 * OGC filter XML and anything else as ECQL, and every failure surfaces as
 * IllegalArgumentException.
 */
package com.bellalio.sa.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.geotools.api.filter.Filter;
import org.geotools.filter.text.ecql.ECQL;
import org.geotools.filter.v1_1.OGCConfiguration;
import org.geotools.util.PreventLocalEntityResolver;
import org.geotools.xsd.Parser;

public class FilterUtils {

    /**
     * A null expression fails at trim and is reported through the same wrapped
     * IllegalArgumentException.
     */
    public static Filter parseFilter(String filterExpression) {
        try {
            String trimmed = filterExpression.trim();
            if (trimmed.startsWith("<")) {
                Parser parser = new Parser(new OGCConfiguration());
                // Block resolution of local external entities in user-supplied XML
                parser.setEntityResolver(PreventLocalEntityResolver.INSTANCE);
                Object parsed = parser.parse(new ByteArrayInputStream(trimmed.getBytes(StandardCharsets.UTF_8)));
                if (parsed instanceof Filter) {
                    return (Filter) parsed;
                } else {
                    // This is thrown inside the try, so the catch below rewraps it, giving "Failed
                    // to parse filter expression: Invalid OGC XML filter format."
                    throw new IllegalArgumentException("Invalid OGC XML filter format.");
                }
            } else {
                return ECQL.toFilter(trimmed);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse filter expression: " + e.getMessage(), e);
        }
    }
}
