/*
 * Hotspot analysis settings: a required input field plus spatial concept, distance method,
 * standardization, search distance and model, with a one-argument constructor filling the rest.
 */
package com.bellalio.sa.option.hotspot;

import com.bellalio.sa.model.HotspotModel;
import com.bellalio.sa.option.AnalysisOption;

import javax.validation.constraints.NotNull;

import org.geotools.process.spatialstatistics.enumeration.DistanceMethod;
import org.geotools.process.spatialstatistics.enumeration.SpatialConcept;
import org.geotools.process.spatialstatistics.enumeration.StandardizationMethod;

public record HotspotOption(
        @NotNull
        String inputField,

        SpatialConcept spatialConcept,

        DistanceMethod distanceMethod,

        StandardizationMethod standardization,

        double searchDistance,

        HotspotModel model
) implements AnalysisOption<HotspotOption> {

    /**
     * DEFAULT is null; defaultOptions builds an instance from a given input field instead.
     */
    public static final HotspotOption DEFAULT = null;

    public HotspotOption(String inputField) {
        // Fills in inverse distance, Euclidean distance, no standardization, zero search distance
        // and the Getis-Ord Gi* model.
        this(inputField, SpatialConcept.InverseDistance, DistanceMethod.Euclidean, StandardizationMethod.None, 0.0, HotspotModel.GETIS_ORD_GI_STAR);
    }

    public static HotspotOption defaultOptions(String inputField) {
        return new HotspotOption(inputField);
    }

}
