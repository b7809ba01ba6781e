/*
 * Builds a new feature layer from the geometric intersections of every primary feature with every
 * secondary feature. The secondary features are read into a list once, then for each valid primary
 * geometry each valid secondary geometry is reprojected to the primary's CRS, optionally buffered
 * by the tolerance, and intersected. Results whose type does not match the resolved output type
 * are dropped. The kept attribute values and geometries are gathered as FeatureData, and only
 * afterwards is the output schema built, so that it can use a multi geometry class if any kept
 * result was multi. Attribute order in the schema must match the order mergeAttributes writes
 * values in: primary fields, secondary fields, then geometry.
 */
package com.bellalio.sa.analysis.impl;

import com.bellalio.sa.AnalysisException;
import com.bellalio.sa.analysis.DualInputProcessor;
import com.bellalio.sa.model.FeatureData;
import com.bellalio.sa.option.AttributeJoinMode;
import com.bellalio.sa.option.OutputGeometryType;
import com.bellalio.sa.option.intersect.IntersectOption;
import com.bellalio.sa.util.CRSUtils;
import com.bellalio.sa.util.GeometryUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.operation.MathTransform;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.geometry.jts.JTS;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.util.GeometryExtracter;

public class IntersectProcessor implements DualInputProcessor<@NotNull IntersectOption> {

    /**
     * Result of matching one intersection against the output type: whether it is accepted, and
     * whether it is the multi form, which later widens the whole output class.
     */
    private record GeometryTypeMatchResult(boolean matched, boolean isMulti) {
    }

    @Override
    @NotNull
    public SimpleFeatureCollection run(
            @NotNull final SimpleFeatureCollection primary,
            @NotNull final SimpleFeatureCollection secondary,
            @NotNull final IntersectOption options
    ) throws AnalysisException {
        // The @NotNull annotations do not stop a null at run time on their own, so null or empty
        // inputs and options are rejected here before any work.
        if (primary == null || primary.isEmpty()) {
            throw new AnalysisException("Primary input feature collection is null or empty.");
        }
        if (secondary == null || secondary.isEmpty()) {
            throw new AnalysisException("Secondary input feature collection is null or empty.");
        }
        if (options == null) {
            throw new AnalysisException("Intersect options must not be null.");
        }
        GeometryUtils.validateNotGeometryCollection(primary);
        GeometryUtils.validateNotGeometryCollection(secondary);
        // The transform maps secondary coordinates into the primary CRS. A null transform means
        // secondary geometries are used as read.
        MathTransform transform = null;
        try {
            transform = CRSUtils.createTransform(secondary, primary);
        } catch (FactoryException e) {
            throw new AnalysisException("Failed to create CRS transform", e);
        }

        String primaryGeomAttr = primary.getSchema().getGeometryDescriptor().getLocalName();
        String secondaryGeomAttr = secondary.getSchema().getGeometryDescriptor().getLocalName();
        Class<?> inputGeomClass = primary.getSchema().getGeometryDescriptor().getType().getBinding();

        AttributeJoinMode joinMode = options.attributeJoinMode();
        // AUTO is resolved from the primary geometry binding. If the binding is not one of the six
        // simple or multi classes, it stays AUTO, and checkGeometryTypeMatch throws
        // IllegalStateException at the first kept intersection, which the catch below turns into
        // "Intersect operation failed".
        OutputGeometryType outputType = getOutputGeometryType(options.outputType(), inputGeomClass);

        // With ONLY_IDS both sets are empty, so no attribute columns appear in the output and the
        // overlap is empty.
        Set<String> primaryAttrNames = getAttributeNames(primary.getSchema(), primaryGeomAttr, joinMode);
        Set<String> secondaryAttrNames = getAttributeNames(secondary.getSchema(), secondaryGeomAttr, joinMode);
        // Names present in both inputs are prefixed later. For example, "name" in both becomes
        // "primary_name" and "secondary_name".
        Set<String> overlap = new HashSet<>(primaryAttrNames);
        overlap.retainAll(secondaryAttrNames);

        List<FeatureData> resultList = new ArrayList<>();
        // The secondary collection is held in memory because it is walked once for every primary
        // feature. The work is primary count times secondary count intersections.
        List<SimpleFeature> secondaryList = new ArrayList<>();

        try (SimpleFeatureIterator sit = secondary.features()) {
            while (sit.hasNext()) {
                secondaryList.add(sit.next());
            }
        }

        // Becomes true as soon as one kept intersection is a multi geometry. Every output feature
        // then uses the multi class.
        boolean hasMulti = false;
        try (SimpleFeatureIterator pit = primary.features()) {
            while (pit.hasNext()) {
                SimpleFeature pf = pit.next();
                Geometry pGeom = (Geometry) pf.getDefaultGeometry();
                // Null, empty or invalid primary geometries are skipped silently and produce no
                // output rows.
                if (pGeom == null || pGeom.isEmpty() || !pGeom.isValid()) continue;

                for (SimpleFeature sf : secondaryList) {
                    Geometry sGeom = (Geometry) sf.getDefaultGeometry();
                    if (sGeom == null || sGeom.isEmpty() || !sGeom.isValid()) continue;

                    // The transform and buffer are applied again for each primary feature, because
                    // sGeom is local to this pass.
                    try {
                        if (transform != null)
                            sGeom = JTS.transform(sGeom, transform);
                    } catch (Exception e) {
                        throw new AnalysisException("Error transforming secondary geometry", e);
                    }

                    // A positive tolerance widens the secondary geometry. A point or line buffers
                    // into a polygon, which can change which output type the intersection matches.
                    if (options.tolerance() > 0) {
                        sGeom = sGeom.buffer(options.tolerance());
                    }

                    Geometry intersection = pGeom.intersection(sGeom);
                    // Empty or invalid intersections, such as features that only touch nowhere,
                    // are skipped.
                    if (intersection.isEmpty() || !intersection.isValid()) continue;
                    // A mixed result, such as an overlap that also shares an edge, keeps the parts
                    // of the output type.
                    if (intersection.getClass().equals(GeometryCollection.class))
                        intersection = intersection.getFactory().buildGeometry(GeometryExtracter.extract(intersection,
                                outputType == OutputGeometryType.POLYGON ? Geometry.TYPENAME_POLYGON
                                        : outputType == OutputGeometryType.LINE ? Geometry.TYPENAME_LINESTRING : Geometry.TYPENAME_POINT));

                    // An intersection of the wrong dimension is dropped. For example, with POLYGON
                    // output, two polygons that share only an edge give a LineString and are
                    // discarded.
                    GeometryTypeMatchResult matchResult = checkGeometryTypeMatch(intersection, outputType);
                    if (!matchResult.matched()) continue;

                    if (matchResult.isMulti()) {
                        hasMulti = true;
                    }

                    List<Object> merged = mergeAttributes(pf, sf, joinMode, primaryGeomAttr, secondaryGeomAttr);
                    // The feature id is null here, and the geometry is kept apart from the
                    // attribute values so it can be appended last once the output class is known.
                    resultList.add(new FeatureData(null, merged, intersection));
                }
            }
        } catch (Exception e) {
            // Any failure in the loop, including the AnalysisException from a failed transform,
            // ends up as the cause of this one.
            throw new AnalysisException("Intersect operation failed", e);
        }

        if (resultList.isEmpty()) {
            // With no kept intersections, an empty collection is returned without building the
            // result type.
            return new DefaultFeatureCollection();
        }

        Class<?> resultGeomType = determineOutputGeometryClass(outputType, hasMulti);

        // SimpleFeatureType 생성
        SimpleFeatureTypeBuilder tb = new SimpleFeatureTypeBuilder();
        tb.setName("intersect_result");
        tb.setCRS(primary.getSchema().getCoordinateReferenceSystem());

        // Columns are added in primary schema order, skipping geometry. This is the same order in
        // which mergeAttributes emits primary values.
        for (AttributeDescriptor attr : primary.getSchema().getAttributeDescriptors()) {
            String name = attr.getLocalName();
            if (!name.equals(primaryGeomAttr) && primaryAttrNames.contains(name)) {
                String finalName = overlap.contains(name) ? "primary_" + name : name;
                tb.add(finalName, attr.getType().getBinding());
            }
        }

        for (AttributeDescriptor attr : secondary.getSchema().getAttributeDescriptors()) {
            String name = attr.getLocalName();
            if (!name.equals(secondaryGeomAttr) && secondaryAttrNames.contains(name)) {
                String finalName = overlap.contains(name) ? "secondary_" + name : name;
                tb.add(finalName, attr.getType().getBinding());
            }
        }

        // The geometry column takes the primary geometry's name and comes last, matching the
        // geometry appended to each value list below.
        tb.add(primaryGeomAttr, resultGeomType);
        SimpleFeatureType resultType = tb.buildFeatureType();

        DefaultFeatureCollection result = new DefaultFeatureCollection();
        for (FeatureData data : resultList) {
            // When hasMulti chose a multi class, single geometries are converted so every feature
            // fits the one column type.
            Geometry g = GeometryUtils.toMultiGeometryIfNeeded(data.geometry(), resultGeomType);
            List<Object> attrs = new ArrayList<>(data.attributes());
            attrs.add(g);
            // A null id lets the builder assign a feature id.
            result.add(SimpleFeatureBuilder.build(resultType, attrs, null));
        }

        return result;
    }

    /**
     * Maps AUTO to the dimension of the input binding by its upper-cased simple name. For example,
     * MultiLineString gives LINE. Explicit choices are returned unchanged.
     */
    private OutputGeometryType getOutputGeometryType(
            @NotNull final OutputGeometryType outputGeometryType,
            @NotNull final Class<?> inputGeomClass
    ) {
        OutputGeometryType res = outputGeometryType;
        if (OutputGeometryType.AUTO.equals(outputGeometryType)) {
            res = switch (inputGeomClass.getSimpleName().toUpperCase()) {
                case "POLYGON", "MULTIPOLYGON" -> OutputGeometryType.POLYGON;
                case "LINESTRING", "MULTILINESTRING" -> OutputGeometryType.LINE;
                case "POINT", "MULTIPOINT" -> OutputGeometryType.POINT;
                default -> OutputGeometryType.AUTO;
            };
        }
        return res;
    }

    /**
     * A single and a multi geometry of the requested dimension both match. Other types, including
     * any GeometryCollection left after extraction, do not.
     */
    private GeometryTypeMatchResult checkGeometryTypeMatch(
            @NotNull final Geometry geom,
            @NotNull final OutputGeometryType type
    ) {
        return switch (type) {
            case POLYGON -> {
                boolean isMulti = geom instanceof MultiPolygon;
                boolean match = geom instanceof Polygon || isMulti;
                yield new GeometryTypeMatchResult(match, isMulti);
            }
            case LINE -> {
                boolean isMulti = geom instanceof MultiLineString;
                boolean match = geom instanceof LineString || isMulti;
                yield new GeometryTypeMatchResult(match, isMulti);
            }
            case POINT -> {
                boolean isMulti = geom instanceof MultiPoint;
                boolean match = geom instanceof Point || isMulti;
                yield new GeometryTypeMatchResult(match, isMulti);
            }
            case AUTO -> throw new IllegalStateException("OutputGeometryType.AUTO는 처리 전에 변환되어야 합니다.");
        };
    }

    /**
     * Picks the output column class. A single multi result makes the whole column multi, for
     * example MultiPolygon instead of Polygon.
     */
    private Class<?> determineOutputGeometryClass(
            @NotNull final OutputGeometryType type,
            final boolean hasMulti
    ) {
        return switch (type) {
            case POLYGON -> hasMulti ? MultiPolygon.class : Polygon.class;
            case LINE -> hasMulti ? MultiLineString.class : LineString.class;
            case POINT -> hasMulti ? MultiPoint.class : Point.class;
            case AUTO -> throw new IllegalStateException("OutputGeometryType.AUTO는 처리 전에 변환되어야 합니다.");
        };
    }
    /**
     * Returns every non-geometry attribute name of the schema, or an empty set for ONLY_IDS. These
     * names decide both schema columns and prefixing.
     */
    private Set<String> getAttributeNames(
            @NotNull final SimpleFeatureType schema,
            @NotEmpty final String geomAttr,
            @NotNull final AttributeJoinMode mode
    ) {
        if (mode == AttributeJoinMode.ONLY_IDS) return Set.of();
        Set<String> names = new HashSet<>();
        for (AttributeDescriptor attr : schema.getAttributeDescriptors()) {
            String name = attr.getLocalName();
            if (!name.equals(geomAttr)) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Only in ALL mode are values copied, in schema order, with primary values before secondary
     * values and geometry attributes omitted. In any other mode the list stays empty.
     */
    private List<Object> mergeAttributes(
            @NotNull SimpleFeature pf,
            @NotNull SimpleFeature sf,
            @NotNull AttributeJoinMode mode,
            @NotEmpty final String primaryGeomAttr,
            @NotEmpty final String secondaryGeomAttr
    ) {
        List<Object> result = new ArrayList<>();
        if (mode == AttributeJoinMode.ALL) {
            for (AttributeDescriptor attr : pf.getFeatureType().getAttributeDescriptors()) {
                String name = attr.getLocalName();
                if (!name.equals(primaryGeomAttr)) {
                    result.add(pf.getAttribute(name));
                }
            }
            for (AttributeDescriptor attr : sf.getFeatureType().getAttributeDescriptors()) {
                String name = attr.getLocalName();
                if (!name.equals(secondaryGeomAttr)) {
                    result.add(sf.getAttribute(name));
                }
            }
        }
        return result;
    }

}
