/* SKELETON: to be written */
package org.geotools.geojson.feature;

import java.io.IOException;

import org.geotools.feature.FeatureCollection;

public class FeatureJSON {
    public void writeFeatureCollection(FeatureCollection features, Object output) throws IOException { throw new UnsupportedOperationException("not written yet"); }
}
