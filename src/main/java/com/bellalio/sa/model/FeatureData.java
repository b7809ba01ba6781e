package com.bellalio.sa.model;

import java.util.List;

import javax.validation.constraints.NotNull;

import org.locationtech.jts.geom.Geometry;

/**
 * Simple record wrapper to serialize feature attribute and geometry data.
 *
 * The ID may be null; attributes and geometry must not be null.
 */
public record FeatureData(
        String id,
        @NotNull List<Object> attributes,
        @NotNull Geometry geometry
) {
    /**
     * Returns the feature attributes.
     *
     * @return List of feature attributes, not null.
     */
    @NotNull
    public List<Object> attributes() {
        // Returns the stored list itself, so changes made by the caller show through the record.
        return attributes;
    }

    /**
     * Returns the geometry of the feature.
     *
     * @return The geometry (JTS) not null.
     */
    @NotNull
    public Geometry geometry() {
        // The geometry is the same mutable JTS object the record was built with.
        return geometry;
    }
}
