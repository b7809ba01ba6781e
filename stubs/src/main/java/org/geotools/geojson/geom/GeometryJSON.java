/*
 * Stands in for org.geotools.geojson.geom.GeometryJSON of GeoTools' gt-geojson module, which
 * Maven Central does not serve. The encoding is done by JTS's GeoJsonWriter.
 */
package org.geotools.geojson.geom;

import java.io.IOException;
import java.io.Writer;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.geojson.GeoJsonWriter;

/**
 * Writes JTS geometries as GeoJSON geometry objects.
 */
public class GeometryJSON {

    private final GeoJsonWriter writer;

    /**
     * Creates a geometry writer.
     *
     * @param decimals the maximum number of decimal places written per coordinate
     */
    public GeometryJSON(int decimals) {
        writer = new GeoJsonWriter(decimals);
        // Plain GeoJSON geometry objects, without a "crs" member
        writer.setEncodeCRS(false);
    }

    /**
     * Writes a geometry as a GeoJSON geometry object.
     *
     * @param geometry the geometry to write
     * @param output the {@link Writer} that receives the JSON
     * @throws IOException if writing fails
     */
    public void write(Geometry geometry, Object output) throws IOException {
        // Only a Writer is taken as output, unlike GeoTools.
        writer.write(geometry, (Writer) output);
    }
}
