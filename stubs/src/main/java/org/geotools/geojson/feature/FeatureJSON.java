/*
 * Stands in for org.geotools.geojson.feature.FeatureJSON of GeoTools' gt-geojson module, which
 * Maven Central does not serve.
 */
package org.geotools.geojson.feature;

import java.io.IOException;
import java.io.Writer;

import org.geotools.api.feature.Feature;
import org.geotools.api.feature.Property;
import org.geotools.api.feature.type.GeometryDescriptor;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.geojson.geom.GeometryJSON;
import org.json.simple.JSONValue;
import org.locationtech.jts.geom.Geometry;

/**
 * Writes feature collections as GeoJSON {@code FeatureCollection} objects.
 */
public class FeatureJSON {

    // Same precision as the geometry arrays that GeoJSONWriter writes
    private final GeometryJSON geometryJSON = new GeometryJSON(15);

    /**
     * Writes a feature collection as a GeoJSON {@code FeatureCollection}: each feature with its
     * default geometry, every non-geometry attribute as a property, and its id.
     *
     * @param features the features to write
     * @param output the {@link Writer} that receives the JSON
     * @throws IOException if writing fails
     */
    public void writeFeatureCollection(FeatureCollection features, Object output) throws IOException {
        // Only a Writer is taken as output; GeoTools also accepts an OutputStream or a File.
        Writer out = (Writer) output;
        out.write("{\"type\":\"FeatureCollection\",\"features\":[");
        try (FeatureIterator<?> it = features.features()) {
            String separator = "";
            while (it.hasNext()) {
                Feature feature = it.next();
                out.write(separator + "{\"type\":\"Feature\",\"geometry\":");
                Object geometry = feature.getDefaultGeometryProperty().getValue();
                if (geometry == null) {
                    // GeoJSON writes a feature without a location with a null geometry
                    out.write("null");
                } else {
                    geometryJSON.write((Geometry) geometry, out);
                }
                out.write(",\"properties\":{");
                String propertySeparator = "";
                for (Property property : feature.getProperties()) {
                    if (!(property.getDescriptor() instanceof GeometryDescriptor)) {
                        out.write(propertySeparator + quote(property.getName().getLocalPart()) + ":"
                                + literal(property.getValue()));
                        propertySeparator = ",";
                    }
                }
                out.write("},\"id\":" + quote(feature.getIdentifier().getID()) + "}");
                separator = ",";
            }
        }
        out.write("]}");
    }

    /** Numbers, booleans and null as JSON literals, anything else as a JSON string. */
    private static String literal(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return quote(value.toString());
    }

    private static String quote(String text) {
        return "\"" + JSONValue.escape(text) + "\"";
    }
}
