/*
 * Stands in for DissolveProcess of GeoTools' spatial-statistics add-on, which Maven Central does
 * not serve.
 */
package org.geotools.process.spatialstatistics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.GeometryDescriptor;
import org.geotools.api.util.ProgressListener;
import org.geotools.data.DataUtilities;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Lineal;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.Polygonal;
import org.locationtech.jts.geom.Puntal;
import org.locationtech.jts.operation.union.UnaryUnionOp;

/**
 * Merges the features that share a field value.
 */
public class DissolveProcess {

    /**
     * Returns one feature per distinct dissolveField value (null included), its geometry the
     * union of that group's geometries; with useMultiPart false, each part of the union becomes
     * a feature of its own with the same attributes. Attributes: the geometry, the dissolve field,
     * then one per statistics item ("PREFIX.field", comma-separated) computed over the group.
     */
    public static SimpleFeatureCollection process(SimpleFeatureCollection inputFeatures, String dissolveField, String statisticsFields, Boolean useMultiPart, ProgressListener monitor) {
        SimpleFeatureType inputType = inputFeatures.getSchema();
        GeometryDescriptor geometry = inputType.getGeometryDescriptor();
        StatisticsFields statistics = new StatisticsFields(statisticsFields, inputType);

        SimpleFeatureTypeBuilder typeBuilder = new SimpleFeatureTypeBuilder();
        typeBuilder.setName(inputType.getName());
        typeBuilder.setCRS(inputType.getCoordinateReferenceSystem());
        typeBuilder.add(geometry.getLocalName(), outputBinding(geometry.getType().getBinding(), useMultiPart));
        typeBuilder.add(inputType.getDescriptor(dissolveField));
        statistics.addAttributes(typeBuilder);
        SimpleFeatureBuilder builder = new SimpleFeatureBuilder(typeBuilder.buildFeatureType());

        // Groups in order of first appearance; a LinkedHashMap accepts the null key
        Map<Object, List<SimpleFeature>> groups = new LinkedHashMap<>();
        for (SimpleFeature feature : DataUtilities.list(inputFeatures)) {
            groups.computeIfAbsent(feature.getAttribute(dissolveField), key -> new ArrayList<>()).add(feature);
        }

        ListFeatureCollection result = new ListFeatureCollection(builder.getFeatureType());
        for (Map.Entry<Object, List<SimpleFeature>> group : groups.entrySet()) {
            Geometry union = UnaryUnionOp.union(group.getValue().stream()
                    .map(feature -> (Geometry) feature.getDefaultGeometry())
                    .toList());
            List<Object> values = statistics.values(group.getValue());
            List<Geometry> parts = useMultiPart ? List.of(union)
                    : IntStream.range(0, union.getNumGeometries()).mapToObj(union::getGeometryN).toList();
            for (Geometry part : parts) {
                // The builder wraps a single geometry into the Multi* binding where needed
                builder.add(part);
                builder.add(group.getKey());
                builder.addAll(values);
                result.add(builder.buildFeature(null));
            }
        }
        return result;
    }

    /** The Multi* or single type of the input's kind of geometry; Geometry for a mixed input. */
    private static Class<? extends Geometry> outputBinding(Class<?> inputBinding, boolean multiPart) {
        if (Polygonal.class.isAssignableFrom(inputBinding)) {
            return multiPart ? MultiPolygon.class : Polygon.class;
        }
        if (Lineal.class.isAssignableFrom(inputBinding)) {
            return multiPart ? MultiLineString.class : LineString.class;
        }
        if (Puntal.class.isAssignableFrom(inputBinding)) {
            return multiPart ? MultiPoint.class : Point.class;
        }
        return Geometry.class;
    }
}
