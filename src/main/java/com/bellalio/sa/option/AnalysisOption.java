package com.bellalio.sa.option;

/**
 * Marker interface for all spatial analysis options.
 * <p>
 * This interface serves as a common type for all record implementations
 * that hold configuration parameters for spatial analysis operations.
 * </p>
 *
 * @param <T> the specific option record type (recursive generic)
 */
public interface AnalysisOption<T extends AnalysisOption<T>> {
}
