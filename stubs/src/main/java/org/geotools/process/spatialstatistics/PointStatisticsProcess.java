/* SKELETON: to be written */
package org.geotools.process.spatialstatistics;

import org.geotools.api.util.ProgressListener;
import org.geotools.data.simple.SimpleFeatureCollection;


public class PointStatisticsProcess {
    public static SimpleFeatureCollection process(SimpleFeatureCollection polygonFeatures, SimpleFeatureCollection pointFeatures, String countField, String statisticsFields, ProgressListener monitor) { throw new UnsupportedOperationException("not written yet"); }
}
