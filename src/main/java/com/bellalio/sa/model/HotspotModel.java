package com.bellalio.sa.model;

/**
 * Defines the supported hotspot models used in spatial analysis.
 * <p>
 * These models are used to identify clusters of spatially autocorrelated values in geographic data.
 * </p>
 *
 * <ul>
 *   <li>{@link #GETIS_ORD_GI_STAR} – Calculates Getis-Ord G<sub>i</sub>* statistic for hotspot analysis.</li>
 *   <li>{@link #LOCAL_MORANS_I_LISA} – Computes Local Moran's I (LISA) statistic for local spatial autocorrelation.</li>
 * </ul>
 */
public enum HotspotModel {
    /**
     * Each constant names a statistic for hotspot analysis; renaming one changes its name() and
     * any text matched against it.
     */
    GETIS_ORD_GI_STAR,
    LOCAL_MORANS_I_LISA
}
