package com.bellalio.sa.util;

import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;

/**
 * Utility class for creating simple Feature Collections for testing.
 * This class is designed to reduce boilerplate when constructing {@link SimpleFeatureType}
 * and {@link SimpleFeatureCollection} instances with arbitrary attributes for unit or integration tests.
 *
 * <p><b>Thread Safety:</b><br>
 * This utility class itself is stateless and <b>thread-safe</b> for use in static methods.
 * However, the returned {@link SimpleFeatureType}, {@link SimpleFeature}, and any
 * {@link DefaultFeatureCollection} instances are <b>not thread-safe</b> unless explicitly
 * wrapped in a thread-safe collection.</p>
 *
 * <p><b>Usage Guidelines:</b></p>
 * <ul>
 *     <li>Supports creating feature collections with either a single feature or multiple features.</li>
 *     <li>Automatically detects attribute types based on values in the provided map(s).</li>
 *     <li>Allows specifying a custom Coordinate Reference System (CRS).</li>
 * </ul>
 */
public class TestUtils {

    private TestUtils() {
        throw new AssertionError("Cannot instantiate utility class");
    }

    /**
     * Creates a {@link SimpleFeatureCollection} containing one feature based on the given attributes.
     *
     * @param layerName The name of the feature type.
     * @param geomAttrName        The name of the geometry attribute (e.g., "the_geom").
     * @param attributes Mapping of attribute names to their values.
     * @param crs        The coordinate reference system.
     * @return A feature collection containing a single feature.
     */
    public static @NotNull SimpleFeatureCollection createFeatureCollection(
            @NotBlank String layerName,
            @NotBlank String geomAttrName,
            @NotNull Map<String, Object> attributes,
            @NotNull CoordinateReferenceSystem crs)
    {
        // Prepare type builder
        SimpleFeatureTypeBuilder typeBuilder = new SimpleFeatureTypeBuilder();
        typeBuilder.setName(layerName);
        typeBuilder.setCRS(crs);

        // Automatically detect geometry type and attribute types
        Object geomValue = attributes.get(geomAttrName);
        // If the geometry value is missing, the column defaults to Point and the feature's
        // geometry is null.
        Class<?> geomClass = geomValue != null ? geomValue.getClass() : Point.class;
        typeBuilder.add(geomAttrName, geomClass);

        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            String attrName = entry.getKey();
            if (!geomAttrName.equals(attrName)) {
                Object value = entry.getValue();
                // A null value gives no type to detect, so the column is typed String.
                Class<?> attrClass = (value != null) ? value.getClass() : String.class;
                typeBuilder.add(attrName, attrClass);
            }
        }

        // Build feature type
        SimpleFeatureType type = typeBuilder.buildFeatureType();
        SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder(type);

        // Populate attributes
        for (AttributeDescriptor descriptor : type.getAttributeDescriptors()) {
            String attrName = descriptor.getLocalName();
            // Values come from the map by name; a value whose type differs from its column is
            // converted or rejected by the builder.
            featureBuilder.set(attrName, attributes.get(attrName));
        }

        // Build feature
        SimpleFeature feature = featureBuilder.buildFeature(null);

        // Wrap in collection
        DefaultFeatureCollection collection = new DefaultFeatureCollection();
        collection.add(feature);
        return collection;
    }

    /**
     * Creates a {@link SimpleFeatureCollection} containing one or more features based
     * on the given list of attribute maps.
     *
     * <p>Each element in {@code attributes} represents the attributes of a single feature.
     * Attribute types are automatically detected from the values in the first map.</p>
     *
     * @param layerName The name of the feature type.
     * @param geomAttrName        The name of the geometry attribute (e.g., "the_geom").
     * @param attributes List of attribute maps (one per feature).
     *                   Each map must include the geometry attribute specified by {@code geomAttrName}.
     * @param crs        The coordinate reference system.
     * @return A feature collection containing all provided features.
     * @throws IllegalArgumentException if the attributes list is empty or missing the geometry key.
     */
    public static @NotNull SimpleFeatureCollection createFeatureCollection(
            @NotBlank String layerName,
            @NotBlank String geomAttrName,
            @NotEmpty List<@NotNull Map<String, Object>> attributes,
            @NotNull CoordinateReferenceSystem crs)
    {
        if (attributes.isEmpty()) {
            throw new IllegalArgumentException("Feature attributes list must not be empty.");
        }
        // Only the first map is checked; later maps with no geometry get a null geometry.
        if (!attributes.get(0).containsKey(geomAttrName)) {
            throw new IllegalArgumentException("Each feature must contain the geometry attribute: " + geomAttrName);
        }

        // Prepare type builder
        SimpleFeatureTypeBuilder typeBuilder = new SimpleFeatureTypeBuilder();
        typeBuilder.setName(layerName);
        typeBuilder.setCRS(crs);

        // Detect geometry type from first feature
        Object geom = attributes.get(0).get(geomAttrName);
        // The geometry class comes from the first feature, and a null geometry value there throws
        // NullPointerException.
        typeBuilder.add(geomAttrName, geom.getClass());

        // Detect other attribute types from first feature
        for (Map.Entry<String, Object> entry : attributes.get(0).entrySet()) {
            String key = entry.getKey();
            if (!key.equals(geomAttrName)) {
                // Column types come only from the first map; keys found only in later maps are
                // ignored.
                typeBuilder.add(key, entry.getValue() != null ? entry.getValue().getClass() : String.class);
            }
        }

        SimpleFeatureType type = typeBuilder.buildFeatureType();
        SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder(type);
        DefaultFeatureCollection collection = new DefaultFeatureCollection();

        // Build each feature
        for (Map<String, Object> attrMap : attributes) {
            // The builder is reused; every column is set again for each feature, so values never
            // carry over from one feature to the next.
            for (AttributeDescriptor desc : type.getAttributeDescriptors()) {
                String attrName = desc.getLocalName();
                featureBuilder.set(attrName, attrMap.get(attrName));
            }
            SimpleFeature feature = featureBuilder.buildFeature(null);
            collection.add(feature);
        }

        return collection;
    }

    /**
     * Creates an empty {@link SimpleFeatureCollection} with the specified schema.
     *
     * @param layerName     The name of the feature type.
     * @param geomAttrName  The name of the geometry attribute (e.g., "the_geom").
     * @param geometryClass The geometry type (e.g., Point.class, Polygon.class).
     * @param crs           The coordinate reference system.
     * @return An empty feature collection.
     */
    public static @NotNull SimpleFeatureCollection createEmptyFeatureCollection(
            @NotBlank String layerName,
            @NotBlank String geomAttrName,
            @NotNull Class<? extends Geometry> geometryClass,
            @NotNull CoordinateReferenceSystem crs)
    {
        SimpleFeatureTypeBuilder typeBuilder = new SimpleFeatureTypeBuilder();
        typeBuilder.setName(layerName);
        typeBuilder.setCRS(crs);
        typeBuilder.add(geomAttrName, geometryClass);

        SimpleFeatureType type = typeBuilder.buildFeatureType();
        // A null id makes the collection generate its own id; the collection stays empty but keeps
        // the schema.
        return new DefaultFeatureCollection(null, type);
    }

}
