package com.bellalio.sa.analysis.impl;

import com.bellalio.sa.AnalysisException;
import com.bellalio.sa.analysis.SingleInputProcessor;
import com.bellalio.sa.option.buffer.BufferOption;
import com.bellalio.sa.util.GeometryUtils;

import java.util.List;

import javax.validation.constraints.NotNull;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.api.referencing.crs.GeographicCRS;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.operation.buffer.BufferOp;
import org.locationtech.jts.operation.buffer.BufferParameters;

/**
 * Implementation of the Buffer spatial analysis operation.
 * Creates buffer zones around input geometries, automatically handling
 * invalid geometries and providing automatic unit conversion for geographic CRS.
 *
 * <p>The processor performs the following steps:</p>
 * <ul>
 *   <li>Validates input feature collection</li>
 *   <li>Converts units for geographic coordinate reference systems</li>
 *   <li>Fixes and buffers geometries</li>
 *   <li>Creates new feature collection with buffer results</li>
 * </ul>
 *
 * <pre>
 * <b>Requires:</b> Input feature collection with valid geometries
 * <b>Requires:</b> Buffer distance in meters or CRS units
 * <b>Requires:</b> Proper configuration of buffer style (caps/joins)
 * </pre>
 *
 * <p><b>CRS</b>: carried from input to output.</p>
 *
 * @see BufferOp
 * @see BufferOption
 */
public class BufferProcessor implements SingleInputProcessor<@NotNull BufferOption> {

    /**
     * This is the equatorial length of one degree. Dividing a metre distance by it gives degrees,
     * for example 1000 m / 111319.49 ≈ 0.008983°. East-west distances stretch away from the
     * equator.
     */
    private static final double METERS_PER_DEGREE = 111319.49079327358;

    /**
     * Executes the buffer operation on the input feature collection.
     *
     * @param input   the input simple feature collection containing geometries
     * @param options buffer configuration options (distance, resolution, styles, mitre limit)
     * @return new feature collection with buffered geometries and copied attributes
     * @throws AnalysisException        if buffer operation fails or input is invalid
     */
    @Override
    public @NotNull SimpleFeatureCollection run(@NotNull SimpleFeatureCollection input, @NotNull BufferOption options) throws AnalysisException {
        // An empty input is rejected rather than returned as an empty result.
        if (input == null || input.isEmpty())
            throw new AnalysisException("input feature collection is null or empty.");
        if (options == null)
            throw new AnalysisException("Buffer options must not be null.");

        // Rejecting GeometryCollection bindings lets createBufferedFeature map every remaining
        // binding to Polygon or MultiPolygon.
        GeometryUtils.validateNotGeometryCollection(input);

        // Convert distance units if necessary
        double bufferDistance = input.getSchema().getCoordinateReferenceSystem() == null ?
                options.distance() : getBufferDistance(input.getSchema().getCoordinateReferenceSystem(), options);

        // Configure JTS buffer parameters
        BufferParameters params = new BufferParameters();
        // Resolution, cap style, join style and mitre limit are copied straight into JTS, so the
        // option enums must carry the values JTS expects.
        params.setQuadrantSegments(options.resolution().getSegments());
        params.setEndCapStyle(options.endCapStyle().getValue());
        params.setJoinStyle(options.joinStyle().getValue());
        params.setMitreLimit(options.mitreLimit());

        DefaultFeatureCollection output = new DefaultFeatureCollection();

        try (SimpleFeatureIterator iterator = input.features()) {
            while (iterator.hasNext()) {
                SimpleFeature feature = iterator.next();
                Object geomObj = feature.getDefaultGeometry();
                // A feature without a geometry stops the whole run instead of being skipped,
                // unlike ClipProcessor.
                if (!(geomObj instanceof Geometry geometry))
                    throw new AnalysisException("Feature " + feature.getID() + " does not contain a valid geometry.");
                Geometry bufferedGeom = null;

                // Buffer logic (an empty geometry gives an empty polygon, attempt fixing invalid)
                if (geometry.isEmpty())
                    bufferedGeom = geometry.getFactory().createPolygon();
                else if (!geometry.isValid())
                    bufferedGeom = BufferOp.bufferOp(GeometryFixer.fix(geometry), bufferDistance, params);
                else
                    bufferedGeom = BufferOp.bufferOp(geometry, bufferDistance, params);

                String featureId = feature.getID();
                // A blank ID becomes null, and the feature builder then generates an ID for it.
                if (featureId == null || featureId.isBlank()) featureId = null;

                // The schema is rebuilt for every feature from the input binding, so all output
                // features share the same layout.
                SimpleFeature bufferedFeature = createBufferedFeature(feature, bufferedGeom, featureId, input.getSchema().getGeometryDescriptor().getType().getBinding());
                output.add(bufferedFeature);
            }
        }

        return output;
    }

    /**
     * Converts buffer distance to appropriate units based on coordinate reference system.
     * For geographic CRS, converts meters to degrees. For projected CRS, uses distance as-is.
     *
     * @param crs     the coordinate reference system of the input data
     * @param options buffer options containing the distance
     * @return buffer distance in appropriate units for the given CRS
     */
    private static double getBufferDistance(@NotNull CoordinateReferenceSystem crs, @NotNull BufferOption options) throws AnalysisException {
        double bufferDistance = options.distance();

        // Only a geographic CRS is converted. A projected CRS takes the distance in its own units.
        if (crs instanceof GeographicCRS) {
            // Convert meters to degrees for geographic CRS
            bufferDistance /= METERS_PER_DEGREE;
        }

        return bufferDistance;
    }

    /**
     * Creates a new feature with the buffered geometry while preserving all original attributes.
     *
     * @param original            the original feature to copy attributes from
     * @param bufferedGeom        the buffered geometry result
     * @param featureId           the feature ID to assign to the new feature
     * @param originalGeomBinding the geometry binding of the input schema
     * @return new feature with buffered geometry and original attributes
     */
    private @NotNull SimpleFeature createBufferedFeature(@NotNull SimpleFeature original, @NotNull Geometry bufferedGeom, @NotNull String featureId, @NotNull Class<?> originalGeomBinding) {
        SimpleFeatureType originalType = original.getFeatureType();
        String geomAttrName = originalType.getGeometryDescriptor().getLocalName();

        // Create simple feature type builder
        SimpleFeatureTypeBuilder typeBuilder = new SimpleFeatureTypeBuilder();
        // Every output schema is named buffer_result, whatever the input type name is.
        typeBuilder.setName("buffer_result");
        typeBuilder.setCRS(originalType.getCoordinateReferenceSystem());

        for (AttributeDescriptor descriptor : originalType.getAttributeDescriptors()) {
            String name = descriptor.getLocalName();

            if (name.equals(geomAttrName)) {
                Class<?> resultGeomBinding;
                // Only a single point or line always buffers to one polygon. Multi inputs, a
                // polygon that a negative distance can split and a generic Geometry binding give a
                // MultiPolygon column.
                if (Point.class.isAssignableFrom(originalGeomBinding) || LineString.class.isAssignableFrom(originalGeomBinding)) {
                    resultGeomBinding = Polygon.class;
                } else {
                    resultGeomBinding = MultiPolygon.class;
                }

                typeBuilder.add(name, resultGeomBinding);
            } else {
                // Non-geometry attributes keep their original descriptors, so names, order and
                // types match the input.
                typeBuilder.add(descriptor);
            }
        }

        SimpleFeatureType newFeatureType = typeBuilder.buildFeatureType();

        SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder(newFeatureType);

        List<String> attributeNames = newFeatureType.getAttributeDescriptors().stream().map(AttributeDescriptor::getLocalName).toList();

        for (String attrName : attributeNames) {
            if (attrName.equals(geomAttrName)) {
                featureBuilder.set(attrName, bufferedGeom);
            } else {
                featureBuilder.set(attrName, original.getAttribute(attrName));
            }
        }

        // A null featureId lets the builder assign a new ID.
        return featureBuilder.buildFeature(featureId);
    }

}
