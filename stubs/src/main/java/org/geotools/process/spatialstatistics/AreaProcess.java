/*
 * Stands in for AreaProcess of GeoTools' spatial-statistics add-on, which Maven Central does not
 * serve.
 */
package org.geotools.process.spatialstatistics;

import org.geotools.api.filter.Filter;
import org.geotools.api.util.ProgressListener;
import org.geotools.data.DataUtilities;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.locationtech.jts.geom.Geometry;

/**
 * Sums the areas of features.
 */
public class AreaProcess {

    /**
     * Returns the sum of the areas of the features that the filter selects, 0.0 when it selects
     * none.
     */
    public static Double process(SimpleFeatureCollection inputFeatures, Filter filter, ProgressListener monitor) {
        return DataUtilities.list(inputFeatures).stream()
                .filter(filter::evaluate)
                .mapToDouble(feature -> ((Geometry) feature.getDefaultGeometry()).getArea())
                .sum();
    }
}
