package com.bellalio.sa.analysis.impl;

import com.bellalio.sa.AnalysisException;
import com.bellalio.sa.analysis.DualInputProcessor;
import com.bellalio.sa.model.FeatureData;
import com.bellalio.sa.option.clip.ClipOption;
import com.bellalio.sa.util.CRSUtils;
import com.bellalio.sa.util.GeometryUtils;

import java.util.ArrayList;
import java.util.List;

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
import org.locationtech.jts.operation.union.UnaryUnionOp;

/**
 * Implementation of the Clip spatial analysis operation.
 * This operation extracts the geometry of all input features that fall
 * within the geometry boundaries defined by the clip feature layer.
 *
 * <p>
 * Processing steps:
 * <ol>
 * <li>Validates that input or clip layer are not GeometryCollections and that they are clip compatible.</li>
 * <li>Transforms the clip layer to the input CRS via {@link CRSUtils} when needed.</li>
 * <li>Unions (UnaryUnion) the clip layer geometries into a single mask.</li>
 * <li>Applies optional tolerance (buffering the clip mask).</li>
 * <li>Iterates input features using {@link SimpleFeatureIterator}, performs intersection, and converts simple results to multi if the column is heterogeneous.</li>
 * </ol>
 * </p>
 *
 * <p>
 * <b>Output CRS</b>: Takes the CRS from the input collection / primary input.
 * </p>
 *
 * @see org.locationtech.jts.operation.union.UnaryUnionOp
 */
public class ClipProcessor implements DualInputProcessor<@NotNull ClipOption> {

    /**
     * Executes the clip operation.
     */
    @Override
    public @NotNull SimpleFeatureCollection run(@NotNull SimpleFeatureCollection input, @NotNull SimpleFeatureCollection clipLayer, @NotNull ClipOption options) throws AnalysisException {

        // Both collections must be non-empty, because an empty clip layer would leave no mask to
        // intersect with.
        if (input == null || input.isEmpty()) {
            throw new AnalysisException("Primary input feature collection is null or empty.");
        }
        if (clipLayer == null || clipLayer.isEmpty()) {
            throw new AnalysisException("Clip feature collection is null or empty.");
        }
        if (options == null) {
            throw new AnalysisException("Clip options must not be null.");
        }

        GeometryUtils.validateNotGeometryCollection(input);
        GeometryUtils.validateNotGeometryCollection(clipLayer);
        // Compatibility is checked before the CRS transform, so it compares the layers as they
        // were supplied.
        GeometryUtils.validateClipCompatibility(input, clipLayer);

        MathTransform transform = null;
        try {
        // The clip layer is reprojected into the input CRS, so the output keeps the input CRS. A
        // null transform means no reprojection.
        transform = CRSUtils.createTransform(clipLayer, input);
        } catch (FactoryException e) {
            throw new AnalysisException("Failed to create CRS transform", e);
        }
        Geometry clipMask = buildClipMask(clipLayer, transform);

        // Buffer mask when tolerance > 0.
        Geometry effectiveMask = options.tolerance() > 0.0 ? clipMask.buffer(options.tolerance()) : clipMask;
        Class<?> originalGeomType = input.getSchema().getGeometryDescriptor().getType().getBinding();
        String geomAttr = input.getSchema().getGeometryDescriptor().getLocalName();
        // The geometry index is taken from the input schema and reused for the output schema,
        // which keeps the same attribute order.
        int geomIndex = input.getSchema().indexOf(geomAttr);

        List<FeatureData> clipped = new ArrayList<>();
        boolean containsMulti = false;

        // Iterate input features and intersect each geometry with the effective mask.
        try (SimpleFeatureIterator it = input.features()) {
            while (it.hasNext()) {
                SimpleFeature f = it.next();
                Object geomObj = f.getDefaultGeometry();
                // Features with missing, empty or invalid geometry are dropped silently rather
                // than repaired.
                if (!(geomObj instanceof Geometry geom))
                    continue;
                if (geom.isEmpty())
                    continue;
                if (!geom.isValid())
                    continue;

                Geometry intersection = geom.intersection(effectiveMask);
                // Features that fall fully outside the mask, or whose intersection is invalid, are
                // left out of the output.
                if (intersection.isEmpty() || !intersection.isValid())
                    continue;
                // One multi result is enough to widen the whole geometry column to its multi type.
                if (GeometryUtils.isMultiGeometry(intersection))
                    containsMulti = true;

                List<Object> attrs = new ArrayList<>(f.getAttributes());
                attrs.set(geomIndex, intersection);
                // The ID is null, so clipped features get new generated IDs instead of the input
                // IDs.
                clipped.add(new FeatureData(null, attrs, intersection));
            }
        } catch (Exception e) {
            throw new AnalysisException("Clip operation failed", e);
        }

        if (clipped.isEmpty()) {
            // When nothing intersects, the result is an empty collection with no schema, not an
            // exception.
            return new DefaultFeatureCollection();
        }

        // Define final geometry type based on homogeneity of the clipped result
        Class<?> resultGeomType = containsMulti ? GeometryUtils.toMultiGeometryClass(originalGeomType) : originalGeomType;

        SimpleFeatureTypeBuilder tb = new SimpleFeatureTypeBuilder();
        tb.setName("clip_result");
        tb.setCRS(input.getSchema().getCoordinateReferenceSystem());

        for (AttributeDescriptor attr : input.getSchema().getAttributeDescriptors()) {
            String name = attr.getLocalName();
            if (name.equals(geomAttr))
                tb.add(name, resultGeomType);
            else
                tb.add(attr);
        }
        SimpleFeatureType resultType = tb.buildFeatureType();

        DefaultFeatureCollection result = new DefaultFeatureCollection();
        for (FeatureData data : clipped) {
            List<Object> attrs = data.attributes();
            // Single results are promoted to multi only when the column type was widened, so the
            // values match the schema.
            Geometry geom = GeometryUtils.toMultiGeometryIfNeeded(data.geometry(), resultGeomType);
            attrs.set(geomIndex, geom);
            result.add(SimpleFeatureBuilder.build(resultType, attrs, null));
        }
        return result;
    }

    /**
     * Extracts and aggregates all clip layer geometries into a single Geometry (mask),
     * applying transform if necessary. Uses UnaryUnionOp for the union.
     */
    private Geometry buildClipMask(@NotNull SimpleFeatureCollection clipLayer, MathTransform transform) throws AnalysisException {
        List<Geometry> geometries = new ArrayList<>();
        try (SimpleFeatureIterator it = clipLayer.features()) {
            while (it.hasNext()) {
                Object g = it.next().getDefaultGeometry();
                if (!(g instanceof Geometry geom)) continue;
                if (geom.isEmpty()) continue;
                // Empty or invalid clip geometries are skipped. The run fails only if none of them
                // remain.
                if (!geom.isValid()) continue;
                try {
                    Geometry toAdd = (transform != null) ? JTS.transform(geom, transform) : geom;
                    geometries.add(toAdd);
                } catch (Exception e) {
                    throw new AnalysisException("Error transforming clip geometry", e);
                }
            }
        }
        if (geometries.isEmpty()) {
            throw new AnalysisException("Clip geometry is empty or invalid.");
        }
        // Unioning everything into one mask avoids overlapping clip polygons producing duplicate
        // output pieces.
        return UnaryUnionOp.union(geometries);
    }

}
