/*
 * Stands in for the KernelType enumeration of GeoTools' spatial-statistics add-on, which Maven Central
 * does not serve: only the constant that com.bellalio.sa uses.
 */
package org.geotools.process.spatialstatistics.enumeration;

public enum KernelType {
    Quadratic
}
