package com.bellalio.sa.util;

import com.bellalio.sa.AnalysisException;

import javax.validation.constraints.NotNull;

import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public class GeometryUtils {

    /* ---------- Construction ---------- */

    private GeometryUtils() {
        throw new AssertionError("Cannot instantiate utility class");
    }

    /* ---------- Validation & Compatibility ---------- */

    public static void validateNotGeometryCollection(@NotNull SimpleFeatureCollection collection) throws AnalysisException {
        // Only the exact GeometryCollection binding is rejected; Multi* subclasses and a plain
        // Geometry binding pass.
        Class<?> geomClass = collection.getSchema().getGeometryDescriptor().getType().getBinding();
        if (GeometryCollection.class.equals(geomClass)) {
            throw new IllegalStateException("GeometryCollection type is not supported.");
        }
    }

    /**
     * Single and multi forms of the same dimension count as compatible, for example Polygon with
     * MultiPolygon.
     */
    public static boolean areCompatibleGeometryTypes(@NotNull Class<?> a, @NotNull Class<?> b) {
        return (isPolygonLike(a) && isPolygonLike(b))
                || (isLineLike(a) && isLineLike(b))
                || (isPointLike(a) && isPointLike(b));
    }

    @NotNull
    public static Class<? extends Geometry> unifyToMultiGeometry(@NotNull Class<?> a, @NotNull Class<?> b) {
        // Always widens to the Multi* type, so features of mixed single and multi type fit one
        // schema.
        if (isPolygonLike(a) && isPolygonLike(b)) return MultiPolygon.class;
        if (isLineLike(a) && isLineLike(b)) return MultiLineString.class;
        if (isPointLike(a) && isPointLike(b)) return MultiPoint.class;

        throw new IllegalStateException("Cannot unify incompatible geometry types: " +
                a.getSimpleName() + " vs. " + b.getSimpleName());
    }

    /**
     * Converts a geometry to a multi-geometry version if required by target type.
     *
     * @param geom       The original geometry (Point, LineString, Polygon)
     * @param targetType The desired multi-geometry class
     * @return A geometry wrapped in Multi* if needed; otherwise, the original
     */
    @NotNull
    public static Geometry toMultiGeometryIfNeeded(@NotNull Geometry geom, @NotNull Class<?> targetType) {
        GeometryFactory factory = geom.getFactory();

        // Only a single geometry of the matching dimension is wrapped; a mismatched type is
        // returned unchanged.
        if (targetType.equals(MultiPolygon.class) && geom instanceof Polygon p) {
            return factory.createMultiPolygon(new Polygon[]{ p });
        }
        if (targetType.equals(MultiLineString.class) && geom instanceof LineString l) {
            return factory.createMultiLineString(new LineString[]{ l });
        }
        if (targetType.equals(MultiPoint.class) && geom instanceof Point pt) {
            return factory.createMultiPoint(new Point[]{ pt });
        }

        return geom; // already multi or cannot convert
    }

    /* ---------- Geometry Type Helpers ---------- */

    public static boolean isPolygonLike(@NotNull Class<?> cls) {
        // Uses assignability, so subclasses of Polygon also match.
        return Polygon.class.isAssignableFrom(cls) || MultiPolygon.class.isAssignableFrom(cls);
    }

    public static boolean isLineLike(@NotNull Class<?> cls) {
        return LineString.class.isAssignableFrom(cls) || MultiLineString.class.isAssignableFrom(cls);
    }

    public static boolean isPointLike(@NotNull Class<?> cls) {
        return Point.class.isAssignableFrom(cls) || MultiPoint.class.isAssignableFrom(cls);
    }

    public static boolean isMultiGeometry(@NotNull Geometry geom) {
        return geom instanceof MultiPolygon ||
                geom instanceof MultiLineString ||
                geom instanceof MultiPoint;
    }

    @NotNull
    public static Class<?> toMultiGeometryClass(@NotNull Class<?> geometryClass) {
        // Exact class match only; subclasses, Multi* types and Geometry itself are returned
        // unchanged.
        if (Polygon.class.equals(geometryClass)) return MultiPolygon.class;
        if (LineString.class.equals(geometryClass)) return MultiLineString.class;
        if (Point.class.equals(geometryClass)) return MultiPoint.class;
        return geometryClass; // already multi or unknown
    }

    /**
     * Validates that the clipping geometry type is the same as or higher dimension
     * than the input geometry type.
     * <p>
     * Dimensions are determined as:
     * <ul>
     *   <li>Point = 0</li>
     *   <li>LineString = 1</li>
     *   <li>Polygon = 2</li>
     * </ul>
     *
     * @param inputCollection The input geometry collection.
     * @param clipCollection  The clipping geometry collection.
     * @throws AnalysisException If clip geometry dimension is lower than input geometry dimension.
     */
    public static void validateClipCompatibility(@NotNull SimpleFeatureCollection inputCollection,
                                                 @NotNull SimpleFeatureCollection clipCollection) throws AnalysisException {

        Class<?> inputGeomClass = inputCollection.getSchema()
                .getGeometryDescriptor()
                .getType()
                .getBinding();

        Class<?> clipGeomClass = clipCollection.getSchema()
                .getGeometryDescriptor()
                .getType()
                .getBinding();

        int inputDim = getGeometryDimension(inputGeomClass);
        int clipDim = getGeometryDimension(clipGeomClass);

        // Example: Point input clipped by Polygon passes (2 >= 0); Polygon input clipped by
        // LineString fails (1 < 2).
        if (clipDim < inputDim) {
            throw new AnalysisException("Clip geometry (" + clipGeomClass.getSimpleName() +
                    ") must be same or higher dimension than input geometry (" + inputGeomClass.getSimpleName() + ").");
        }
    }

    private static int getGeometryDimension(Class<?> geomClass) {
        // Multi* types are not subclasses of their single types in JTS, so the *Like helpers
        // match both forms.
        if (isPointLike(geomClass)) {
            return 0;
        } else if (isLineLike(geomClass)) {
            return 1;
        } else if (isPolygonLike(geomClass)) {
            return 2;
        } else {
            // An unknown binding counts as dimension 2, which lets any clip layer pass when the
            // clip type is unknown.
            return 2; // Fallback safe
        }
    }

}
