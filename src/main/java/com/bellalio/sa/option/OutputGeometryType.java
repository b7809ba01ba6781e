package com.bellalio.sa.option;

/**
 * Geometry type for output features; AUTO defers the choice to the inputs.
 */
public enum OutputGeometryType {
    AUTO,    // Automatically determine from inputs
    POINT,   // Force point output
    LINE,    // Force line output
    POLYGON  // Force polygon output
}
