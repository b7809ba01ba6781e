package com.bellalio.sa.io;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.geojson.feature.FeatureJSON;
import org.geotools.geojson.geom.GeometryJSON;
import org.locationtech.jts.geom.Geometry;

/**
 * Provides methods for writing GeoJSON output from geospatial feature data.
 * This includes conversion from a {@link SimpleFeatureCollection}, serialized either as:
 * <ul>
 *   <li>A GeoJSON {@code FeatureCollection}</li>
 *   <li>A simplified JSON array of geometries</li>
 * </ul>
 *
 * This class uses GeoTools' GeoJSON utilities and wraps them with error handling.
 */
public class GeoJSONWriter {

    /**
     * Converts a {@link SimpleFeatureCollection} into a JSON array of GeoJSON geometries.
     * Useful for extracting only geometry information from spatial features.
     *
     * @param collection the input feature collection
     * @return a JSON array as a string resembling [geom1, geom2, ...]
     */
    public static String toGeometryArrayJSON(SimpleFeatureCollection collection) {
        // One GeometryJSON instance is reused for every feature; the 15 caps the decimal places
        // written per coordinate.
        GeometryJSON gjson = new GeometryJSON(15); // 15 decimal precision
        List<String> geometries = new ArrayList<>();

        try (SimpleFeatureIterator it = collection.features()) {
            while (it.hasNext()) {
                SimpleFeature f = it.next();
                Object geomObj = f.getDefaultGeometry();

                // Features whose default geometry is null or not a JTS Geometry are skipped
                // silently, so the array can be shorter than the collection.
                if (geomObj instanceof Geometry geom) {
                    StringWriter writer = new StringWriter();
                    gjson.write(geom, writer);
                    geometries.add(writer.toString());
                }
            }
        } catch (IOException e) {
            // IOException is wrapped unchecked so callers need no throws clause; any partial
            // output is discarded.
            throw new RuntimeException("Failed to convert geometry to GeoJSON", e);
        }

        // An empty collection yields "[\n\n]", which is still a valid empty JSON array.
        return "[\n" + String.join(",\n", geometries) + "\n]";
    }

    /**
     * Converts a {@link SimpleFeatureCollection} into a GeoJSON {@code FeatureCollection} string.
     *
     * @param featureCollection the input collection of features
     * @return a GeoJSON FeatureCollection as a JSON string
     */
    public static String toFeatureCollectionJSON(SimpleFeatureCollection featureCollection) {
        try (StringWriter writer = new StringWriter()) {
            FeatureJSON fjson = new FeatureJSON();
            // Every feature attribute is written as a GeoJSON property, not just the geometry.
            fjson.writeFeatureCollection(featureCollection, writer);
            return writer.toString();
        } catch (IOException e) {
            throw new RuntimeException("Failed to convert to GeoJSON FeatureCollection", e);
        }
    }
}
