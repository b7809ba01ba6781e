/* SKELETON: to be written */
package org.geotools.process.spatialstatistics;

import org.geotools.api.util.ProgressListener;
import org.geotools.data.simple.SimpleFeatureCollection;


public class DissolveProcess {
    public static SimpleFeatureCollection process(SimpleFeatureCollection inputFeatures, String dissolveField, String statisticsFields, Boolean useMultiPart, ProgressListener monitor) { throw new UnsupportedOperationException("not written yet"); }
}
