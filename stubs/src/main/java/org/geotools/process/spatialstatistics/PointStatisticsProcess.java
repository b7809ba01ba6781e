/*
 * Stands in for PointStatisticsProcess of GeoTools' spatial-statistics add-on, which Maven Central
 * does not serve.
 */
package org.geotools.process.spatialstatistics;

import java.util.List;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.util.ProgressListener;
import org.geotools.data.DataUtilities;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.locationtech.jts.geom.Geometry;

/**
 * Counts and summarises the points that fall in each polygon.
 */
public class PointStatisticsProcess {

    /**
     * Returns each polygon feature with its own attributes and id, then countField (Integer: the
     * points that intersect it; "count" when countField is null or blank), then one attribute
     * per statistics item ("PREFIX.field", comma-separated) computed over those points.
     */
    public static SimpleFeatureCollection process(SimpleFeatureCollection polygonFeatures, SimpleFeatureCollection pointFeatures, String countField, String statisticsFields, ProgressListener monitor) {
        StatisticsFields statistics = new StatisticsFields(statisticsFields, pointFeatures.getSchema());
        SimpleFeatureTypeBuilder typeBuilder = new SimpleFeatureTypeBuilder();
        typeBuilder.init(polygonFeatures.getSchema());
        typeBuilder.add(countField == null || countField.isBlank() ? "count" : countField, Integer.class);
        statistics.addAttributes(typeBuilder);
        SimpleFeatureBuilder builder = new SimpleFeatureBuilder(typeBuilder.buildFeatureType());

        List<SimpleFeature> points = DataUtilities.list(pointFeatures);
        ListFeatureCollection result = new ListFeatureCollection(builder.getFeatureType());
        for (SimpleFeature polygon : DataUtilities.list(polygonFeatures)) {
            Geometry area = (Geometry) polygon.getDefaultGeometry();
            List<SimpleFeature> inside = points.stream()
                    .filter(point -> area.intersects((Geometry) point.getDefaultGeometry()))
                    .toList();
            builder.addAll(polygon.getAttributes());
            builder.add(inside.size());
            builder.addAll(statistics.values(inside));
            result.add(builder.buildFeature(polygon.getID()));
        }
        return result;
    }
}
