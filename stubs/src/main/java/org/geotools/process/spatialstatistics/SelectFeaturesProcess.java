/* SKELETON: to be written */
package org.geotools.process.spatialstatistics;

import org.geotools.api.util.ProgressListener;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.api.filter.Filter;

public class SelectFeaturesProcess {
    public static SimpleFeatureCollection process(SimpleFeatureCollection inputFeatures, Filter filter, String attributes, ProgressListener monitor) { throw new UnsupportedOperationException("not written yet"); }
}
