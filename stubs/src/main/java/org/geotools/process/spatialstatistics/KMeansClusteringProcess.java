/* SKELETON: to be written */
package org.geotools.process.spatialstatistics;

import org.geotools.api.util.ProgressListener;
import org.geotools.data.simple.SimpleFeatureCollection;


public class KMeansClusteringProcess {
    public static SimpleFeatureCollection process(SimpleFeatureCollection inputFeatures, String targetField, Integer numberOfClusters, Boolean asCircle, ProgressListener monitor) { throw new UnsupportedOperationException("not written yet"); }
}
