/* SKELETON: to be written */
package org.geotools.geojson.geom;

import java.io.IOException;

import org.locationtech.jts.geom.Geometry;

public class GeometryJSON {
    public GeometryJSON(int decimals) { }
    public void write(Geometry geometry, Object output) throws IOException { throw new UnsupportedOperationException("not written yet"); }
}
