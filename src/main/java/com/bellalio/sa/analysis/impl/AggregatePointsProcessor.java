/*
 * Counts and summarizes point features per boundary polygon. run checks the requested statistics
 * fields against the point layer and rejects layers whose geometry bindings are not polygon or
 * point types. It then hands both layers to PointStatisticsProcess and returns that collection
 * unchanged. The first argument is the boundary layer and the second is the point layer.
 */
package com.bellalio.sa.analysis.impl;

import com.bellalio.sa.AnalysisException;
import com.bellalio.sa.analysis.DualInputProcessor;
import com.bellalio.sa.option.aggregatepoints.AggregatePointsOption;
import com.bellalio.sa.util.FeatureValidationUtils;

import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.util.ProgressListener;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.util.DefaultProgressListener;
import org.geotools.process.spatialstatistics.PointStatisticsProcess;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public class AggregatePointsProcessor implements DualInputProcessor<AggregatePointsOption> {

    @Override
    public SimpleFeatureCollection run(
            SimpleFeatureCollection boundaries,
            SimpleFeatureCollection input,
            AggregatePointsOption options) throws AnalysisException {

        // Fields are checked before geometry types, so a bad field name is reported even when the
        // geometry bindings are also wrong.
        FeatureValidationUtils.validateStatisticsFields(input, options.statisticsFields());

        // 1. Validar tipos de geometría
        Class<?> boundariesGeomClass = boundaries.getSchema().getGeometryDescriptor().getType().getBinding();
        // The binding is compared by equality, so a schema that declares a generic Geometry column
        // is rejected even if every feature holds a polygon.
        if (!Polygon.class.equals(boundariesGeomClass) && !MultiPolygon.class.equals(boundariesGeomClass)) {
            throw new AnalysisException("Only Polygon or MultiPolygon types are supported for boundary geometries.");
        }
        Class<?> inputGeomClass = input.getSchema().getGeometryDescriptor().getType().getBinding();
        if (!Point.class.equals(inputGeomClass) && !MultiPoint.class.equals(inputGeomClass)) {
            throw new AnalysisException("Only Point or MultiPoint types are supported for input geometries.");
        }

        ProgressListener progressListener = new DefaultProgressListener();

        return PointStatisticsProcess.process(
                boundaries,
                input,
                options.countField(),
                options.statisticsFields(),
                progressListener);
    }
}
