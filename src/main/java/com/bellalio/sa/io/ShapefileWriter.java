package com.bellalio.sa.io;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import org.geotools.api.data.SimpleFeatureStore;
import org.geotools.api.data.Transaction;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.api.referencing.operation.MathTransform;
import org.geotools.data.DefaultTransaction;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.shapefile.ShapefileDataStoreFactory;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Geometry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for writing {@link SimpleFeatureCollection} instances to a shapefile.
 * Supports optional coordinate reference system (CRS) transformation during export.
 *
 * <p>Relies on GeoTools to handle shapefile writing and CRS transformations.</p>
 */
public class ShapefileWriter {


    /**
     * Slf4j Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ShapefileWriter.class);

    /**
     * Regular expression to validate file paths.
     * Ensures the path is non-empty and avoids invalid characters.
     */
    private static final String FILE_PATH_PATTERN = "^[^<>:\"/\\\\|?*]+$";

    /**
     * Writes a collection of features to a shapefile at the specified file path,
     * transforming them to a specified coordinate reference system (CRS) if provided.
     *
     * @param featureCollection the collection of features to write; must not be {@code null}
     * @param outputFilePath the path of the output shapefile; must not be blank and must not
     *                       contain any of the characters matched by the file path pattern
     * @param epsgCode EPSG code for the target CRS, or empty or null to use the original CRS from the schema
     *
     * @throws IOException if there is an error writing the shapefile, decoding the EPSG code,
     *                     creating the data store or schema, or transforming geometries
     */
    public void write(@NotNull SimpleFeatureCollection featureCollection,
                      @NotBlank @Size(min = 1) @Pattern(
                              regexp = FILE_PATH_PATTERN,
                              message = "Invalid file path: must not contain any of <>:\"/\\|?* characters")String outputFilePath,
                      String epsgCode) throws IOException {
        // Null or empty input writes nothing and leaves any existing file in place, because
        // deletion happens later.
        if (featureCollection == null || featureCollection.isEmpty()) {
            LOGGER.warn("No features provided for writing.");
            return;
        }

        SimpleFeatureType originalFeatureType = featureCollection.getSchema();

        // Determine target CRS from EPSG code or original schema if not provided
        CoordinateReferenceSystem targetCRS;
        // Any non-empty string is passed to CRS.decode, so it must be a full authority code such
        // as "EPSG:4326", not just the number.
        if (epsgCode!=null && !epsgCode.isEmpty()) {
            try {
                targetCRS = CRS.decode(epsgCode);
            } catch (Exception e) {
                throw new IOException("Failed to decode EPSG code: " + epsgCode, e);
            }
        } else {
            // Without an EPSG code the output keeps the source CRS, which makes the transform
            // check below false.
            targetCRS = originalFeatureType.getCoordinateReferenceSystem();
        }

        // Create a new schema with the target CRS and the same attributes
        CoordinateReferenceSystem sourceCRS = originalFeatureType.getCoordinateReferenceSystem();
        // Metadata such as names is ignored, so equivalent CRS definitions skip the costly
        // per-feature transform.
        boolean transformNeeded = !CRS.equalsIgnoreMetadata(sourceCRS, targetCRS);

        SimpleFeatureTypeBuilder typeBuilder = new SimpleFeatureTypeBuilder();
        typeBuilder.setName(originalFeatureType.getName());
        // Add geometry with target CRS
        typeBuilder.add(originalFeatureType.getGeometryDescriptor().getLocalName(),
                originalFeatureType.getGeometryDescriptor().getType().getBinding(),
                targetCRS);
        // Add other attributes
        originalFeatureType.getAttributeDescriptors().forEach(ad -> {
            // The geometry is re-added above with the target CRS, so it is excluded here to avoid
            // a duplicate attribute; attribute order thus puts the geometry first.
            if (!ad.equals(originalFeatureType.getGeometryDescriptor())) {
                typeBuilder.add(ad);
            }
        });
        SimpleFeatureType newFeatureType = typeBuilder.buildFeatureType();

        SimpleFeatureCollection featuresToWrite = featureCollection;
        // When no transform is needed the original features are written as they are, against the
        // rebuilt schema.
        if (transformNeeded) {
            DefaultFeatureCollection transformedCollection = new DefaultFeatureCollection();
            MathTransform transform;
            try {
                // The final true makes the transform lenient, so it succeeds even when datum shift
                // parameters are unavailable, at some loss of accuracy.
                transform = CRS.findMathTransform(sourceCRS, targetCRS, true);
            } catch (Exception e) {
                throw new IOException("Failed to create math transform from source CRS to target CRS", e);
            }

            try (SimpleFeatureIterator it = featureCollection.features()) {
                while (it.hasNext()) {
                    SimpleFeature f = it.next();
                    Object geomObj = f.getDefaultGeometry();
                    // One feature without a geometry aborts the whole write, unlike the
                    // untransformed path.
                    if (!(geomObj instanceof Geometry sourceGeom)) {
                        throw new IOException("Feature " + f.getID() + " does not contain a valid geometry.");
                    }
                    Geometry transformedGeom;
                    try {
                        transformedGeom = JTS.transform(sourceGeom, transform);
                    } catch (Exception e) {
                        throw new IOException("Error transforming geometry", e);
                    }

                    // Create new feature with transformed geometry
                    List<Object> attrib = new ArrayList<>(newFeatureType.getAttributeDescriptors().stream()
                            .map(ad -> f.getAttribute(ad.getLocalName())).toList());
                    // The values are read by name in the new schema's order, whose geometry comes
                    // first, so the index comes from the new type.
                    int geomIndex = newFeatureType.indexOf(newFeatureType.getGeometryDescriptor().getLocalName());
                    attrib.set(geomIndex, transformedGeom);
                    // The source feature ID is kept so the output features stay traceable to the
                    // input.
                    SimpleFeature newFeature = SimpleFeatureBuilder.build(newFeatureType, attrib, f.getID());
                    transformedCollection.add(newFeature);
                }
            }
            featuresToWrite = transformedCollection;
        }

        // The existing .shp file is deleted at this point, before the schema is created.
        ShapefileDataStore dataStore = getShapefileDataStore(outputFilePath);

        // Adding all features in one transaction means a failure part way leaves no features
        // committed.
        Transaction transaction = new DefaultTransaction("create");
        try {
            // Create the schema in the shapefile
            dataStore.createSchema(newFeatureType);
            String[] typeNames = dataStore.getTypeNames();
            // Guards against a store that registered no type after createSchema, since typeNames[0]
            // would throw otherwise.
            if (typeNames == null || typeNames.length == 0) {
                throw new IOException("No schema created for shapefile.");
            }
            String actualTypeName = typeNames[0];

            SimpleFeatureStore featureStore = (SimpleFeatureStore) dataStore.getFeatureSource(actualTypeName);
            featureStore.setTransaction(transaction);
            featureStore.addFeatures(featuresToWrite);
            transaction.commit();
        } catch (Exception e) {
            // Rollback discards the partial add; the original exception is then rethrown
            // unchanged.
            transaction.rollback();
            throw e;
        } finally {
            transaction.close();
            // Dispose runs even on failure so the shapefile's file handles are released.
            Objects.requireNonNull(dataStore).dispose();
        }

        LOGGER.info("Shapefile successfully written to: {}", outputFilePath);
    }

    /**
     * Creates and configures a {@link ShapefileDataStore} instance for writing a shapefile at the specified file path.
     * Deletes the existing file if it already exists and sets up the necessary parameters for the data store.
     *
     * @param outputFilePath the path where the shapefile should be created; must not be blank
     *                       and must not contain any of the characters matched by the file path pattern
     * @return a {@link ShapefileDataStore} instance configured for the specified output file
     *
     * @throws IOException if the existing file cannot be deleted or if there is an error creating the data store
     */
    private static ShapefileDataStore getShapefileDataStore(@NotBlank @Size(min = 1) @Pattern(
                                                                    regexp = FILE_PATH_PATTERN,
                                                                    message = "Invalid file path: must not contain any of <>:\"/\\|?* characters") String outputFilePath) throws IOException {
        File file = new File(outputFilePath);
        // Only the .shp file is deleted; any sibling files with the same base name are left to the
        // store to overwrite.
        if (file.exists() && !file.delete()) {
            throw new IOException("Failed to delete existing file: " + outputFilePath);
        }

        Map<String, Serializable> params = new HashMap<>();
        URL fileUrl = file.toURI().toURL();
        params.put("url", fileUrl);
        // The spatial index is created alongside the shapefile so later spatial queries need not
        // scan every record.
        params.put("create spatial index", Boolean.TRUE);

        ShapefileDataStoreFactory dataStoreFactory = new ShapefileDataStoreFactory();
        // The cast holds because the shapefile factory returns a ShapefileDataStore for a file
        // URL.
        return (ShapefileDataStore) dataStoreFactory.createNewDataStore(params);
    }
}
