/* SKELETON: to be written */
package org.geotools.process.spatialstatistics;

import org.geotools.api.util.ProgressListener;
import org.geotools.data.simple.SimpleFeatureCollection;


public class UnionProcess {
    public static SimpleFeatureCollection process(SimpleFeatureCollection inputFeatures, SimpleFeatureCollection overlayFeatures, ProgressListener monitor) { throw new UnsupportedOperationException("not written yet"); }
}
