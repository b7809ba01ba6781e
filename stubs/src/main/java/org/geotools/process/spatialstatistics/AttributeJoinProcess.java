/* SKELETON: to be written */
package org.geotools.process.spatialstatistics;

import org.geotools.api.util.ProgressListener;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.api.data.Join;

public class AttributeJoinProcess {
    public static SimpleFeatureCollection process(SimpleFeatureCollection inputFeatures, String inputField, SimpleFeatureCollection joinFeatures, String joinField, Join.Type joinType, ProgressListener monitor) { throw new UnsupportedOperationException("not written yet"); }
}
