package com.bellalio.sa.io;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import org.geotools.api.data.DataStore;
import org.geotools.api.data.DataStoreFinder;
import org.geotools.api.data.SimpleFeatureSource;
import org.geotools.api.filter.Filter;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for reading shapefiles into GeoTools {@link SimpleFeatureCollection} instances
 * with optional filtering support via GeoTools {@link Filter}.
 *
 * <p>Loads a shapefile and returns its features as a {@link SimpleFeatureCollection}.</p>
 *
 *
 * @see org.geotools.api.data.SimpleFeatureSource
 * @see org.geotools.api.filter.Filter
 */
public class ShapefileReader {
    /**
     * Slf4j Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ShapefileReader.class);

    /**
     * Regular expression to validate file paths.
     * Ensures the path is non-empty and avoids invalid characters.
     */
    private static final String FILE_PATH_PATTERN = "^[^<>:\"/\\\\|?*]+$";

    /**
     * Creates a {@link DataStore} to read the specified shapefile. If the shapefile does not exist
     * or cannot be opened, an {@link IOException} is thrown.
     *
     * @param filePath Path to the shapefile to be loaded.
     * @return A {@link DataStore} object for accessing the shapefile.
     * @throws IOException if the file does not exist or cannot be opened as a shapefile.
     */
    private DataStore getDataStore(@NotBlank @Size(min = 1) @Pattern(
            regexp = FILE_PATH_PATTERN,
            message = "Invalid file path: must not contain any of <>:\"/\\|?* characters") String filePath) throws IOException {
        // A relative path resolves against the process working directory.
        File file = new File(filePath);
        if (!file.exists()) {
            LOGGER.error("Shapefile not found: {}", filePath);
            throw new IOException("File not found: " + filePath);
        }

        Map<String, Object> params = new HashMap<>();
        // The shapefile factory is located by a "url" parameter, so the path is passed as a file
        // URL rather than a string.
        URL fileUrl = file.toURI().toURL();
        params.put("url", fileUrl);

        // Null here means no registered factory accepted the parameters, for example when the file
        // is not a shapefile or the shapefile plugin is absent.
        DataStore dataStore = DataStoreFinder.getDataStore(params);
        if (dataStore == null) {
            throw new IOException("Could not open DataStore for file: " + filePath);
        }
        return dataStore;
    }

    /**
     * Loads features from a shapefile based on a {@link Filter}.
     *
     * <p>The filter can be used to select a subset of features based on attribute or spatial criteria.</p>
     *
     * @param filePath Path to the shapefile to be read.
     * @param filter A GeoTools filter (e.g., CQL filter) to apply to the shapefile.
     * @return A {@link SimpleFeatureCollection} containing the filtered features.
     * @throws IOException if the shapefile cannot be read or features cannot be loaded.
     */
    public SimpleFeatureCollection read(
            @NotBlank @Size(min = 1) @Pattern(
                    regexp = FILE_PATH_PATTERN,
                    message = "Invalid file path: must not contain any of <>:\"/\\|?* characters")String filePath,
            Filter filter) throws IOException {

        DataStore dataStore = getDataStore(filePath);
        try {
            // A shapefile holds one feature type, so only the first type name is used.
            String typeName = dataStore.getTypeNames()[0];
            SimpleFeatureSource source = dataStore.getFeatureSource(typeName);
            // The features are read into memory here, since the store is disposed before the
            // caller iterates the returned collection.
            return new ListFeatureCollection(source.getFeatures(filter));
        } finally {
            Objects.requireNonNull(dataStore).dispose();
        }
    }

    /**
     * Loads all features from a shapefile without any filtering.
     *
     * @param filePath Path to the shapefile to be read.
     * @return A {@link SimpleFeatureCollection} containing all features in the file.
     * @throws IOException if the shapefile cannot be read or features cannot be loaded.
     */
    public SimpleFeatureCollection read(@NotBlank @Size(min = 1) @Pattern(
                                        regexp = FILE_PATH_PATTERN,
                                        message = "Invalid file path: must not contain any of <>:\"/\\|?* characters")String filePath) throws IOException {
        // Filter.INCLUDE matches every feature, so this returns the whole file.
        return read(filePath, Filter.INCLUDE);
    }
}
