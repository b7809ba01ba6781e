package com.bellalio.sa.util;

import com.bellalio.sa.model.StatisticsPrefix;

import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.data.simple.SimpleFeatureCollection;

/**
 * Utility class for validating attribute existence and statistics field formats
 * in GeoTools {@link SimpleFeatureCollection}s.
 *
 * <p>This class provides:</p>
 * <ul>
 *   <li>Attribute existence checks</li>
 *   <li>Strict validation of statistics fields</li>
 * </ul>
 */
public class FeatureValidationUtils {

    /**
     * Returns the set of attribute names in the schema of the given {@link SimpleFeatureCollection}.
     *
     * @param input The feature collection to extract attribute names from.
     * @return A set of attribute names.
     */
    public static Set<String> extractAttributeNames(SimpleFeatureCollection input) {
        // Attribute names are compared as local names without namespace, and the geometry
        // attribute is included.
        SimpleFeatureType schema = input.getSchema();
        return schema.getAttributeDescriptors()
                .stream()
                .map(descriptor -> descriptor.getName().getLocalPart())
                .collect(Collectors.toSet());
    }

    /**
     * Validates that the given attribute exists in the provided feature type.
     *
     * @param input         Feature collection to inspect.
     * @param attributeName Attribute name to validate (skips if null or blank).
     * @throws IllegalArgumentException If the attribute is not found in the schema.
     */
    public static void validateAttributeExists(SimpleFeatureCollection input, String attributeName) {
        // A null or blank name means no attribute was requested, so validation passes.
        if (attributeName == null || attributeName.isBlank()) {
            return;
        }
        Set<String> attributeNames = extractAttributeNames(input);
        // The match is exact and case-sensitive.
        if (attributeNames.contains(attributeName)) return;

        throw new IllegalArgumentException(
                "Attribute '" + attributeName + "' does not exist in feature attributes."
        );
    }

    /**
     * Validates that all given attributes exist in the provided feature type.
     *
     * @param input         Feature collection to inspect.
     * @param attributeNamesToCheck Set of attribute names to validate.
     * @throws IllegalArgumentException If any attribute is not found in the schema.
     */
    public static void validateAttributesExist(SimpleFeatureCollection input, Set<String> attributeNamesToCheck) {
        // An empty set of names passes without error; a null set throws NullPointerException.
        Set<String> actualAttributes = extractAttributeNames(input);
        for (String attr : attributeNamesToCheck) {
            if (!actualAttributes.contains(attr)) {
                throw new IllegalArgumentException(
                        "Attribute '" + attr + "' does not exist in feature attributes."
                );
            }
        }
    }

    /**
     * Validates that all required fields in the statistics fields string
     * follow the format PREFIX.fieldName and that each attribute exists.
     *
     * @param input         Feature collection to inspect.
     * @param requiredField         Optional required field name (may be null or blank).
     * @param statisticsFields Comma-separated statistics fields with prefixes (e.g., MEAN.population,SUM.weight).
     * @throws IllegalArgumentException If format is invalid or attribute not found.
     */
    public static void validateStatisticsFields(@NotNull SimpleFeatureCollection input, String requiredField, String statisticsFields) {
        // Names are read once and reused for the required field and every statistics entry.
        Set<String> attributeNames = extractAttributeNames(input);

        // Validate required field
        if (requiredField != null && !requiredField.isBlank() && !attributeNames.contains(requiredField)) {
            throw new IllegalArgumentException(
                    "Required field '" + requiredField + "' does not exist in feature attributes."
            );
        }

        if (statisticsFields != null && !statisticsFields.isBlank()) {
            // Empty items, for example from "A.x,,B.y", are trimmed to "" and then rejected as
            // badly formatted.
            String[] fields = statisticsFields.split(",");
            for (String field : fields) {
                String trimmed = field.trim();
                // The split point is the first dot, so "SUM.a.b" gives the prefix SUM and the
                // attribute "a.b".
                int dotIndex = trimmed.indexOf(".");
                // Rejects a leading dot (empty prefix), a trailing dot (empty attribute) and a
                // missing dot (-1).
                if (dotIndex <= 0 || dotIndex == trimmed.length() - 1) {
                    throw new IllegalArgumentException(
                            "Invalid statistics field format: '" + trimmed + "'. Expected format is 'PREFIX.fieldName'."
                    );
                }

                // Prefixes are not case-sensitive ("mean" becomes MEAN), but attribute names are.
                String prefix = trimmed.substring(0, dotIndex).toUpperCase();
                String attribute = trimmed.substring(dotIndex + 1);

                if (!StatisticsPrefix.isValid(prefix)) {
                    throw new IllegalArgumentException(
                            "Invalid statistics prefix: '" + prefix + "'. Allowed prefixes are: " +
                                    StatisticsPrefix.allowedValuesString()
                    );
                }

                if (!attributeNames.contains(attribute)) {
                    throw new IllegalArgumentException(
                            "Attribute '" + attribute + "' does not exist in feature attributes."
                    );
                }
            }
        }
    }

    /**
     * Validates that all required fields in the statistics fields string
     * follow the format PREFIX.fieldName and that each attribute exists.
     *
     * @param input         Feature collection to inspect.
     * @param statisticsFields Comma-separated statistics fields with prefixes (e.g., MEAN.population,SUM.weight).
     * @throws IllegalArgumentException If format is invalid or attribute not found.
     */
    public static void validateStatisticsFields(@NotNull SimpleFeatureCollection input, String statisticsFields) {
        // Same checks as the three-argument overload, without the required field.
        Set<String> attributeNames = extractAttributeNames(input);

        if (statisticsFields != null && !statisticsFields.isBlank()) {
            String[] fields = statisticsFields.split(",");
            for (String field : fields) {
                String trimmed = field.trim();
                // The first dot splits prefix from attribute; "MEAN.pop" gives MEAN and "pop".
                int dotIndex = trimmed.indexOf(".");
                if (dotIndex <= 0 || dotIndex == trimmed.length() - 1) {
                    throw new IllegalArgumentException(
                            "Invalid statistics field format: '" + trimmed + "'. Expected format is 'PREFIX.fieldName'."
                    );
                }

                String prefix = trimmed.substring(0, dotIndex).toUpperCase();
                String attribute = trimmed.substring(dotIndex + 1);

                if (!StatisticsPrefix.isValid(prefix)) {
                    throw new IllegalArgumentException(
                            "Invalid statistics prefix: '" + prefix + "'. Allowed prefixes are: " +
                                    StatisticsPrefix.allowedValuesString()
                    );
                }

                if (!attributeNames.contains(attribute)) {
                    throw new IllegalArgumentException(
                            "Attribute '" + attribute + "' does not exist in feature attributes."
                    );
                }
            }
        }
    }

}
