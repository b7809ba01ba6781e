package com.bellalio.sa.option;

/**
 * Chooses whether joined output carries every attribute or only identifier pairs.
 */
public enum AttributeJoinMode {
    ALL,       // Join all attributes
    ONLY_IDS   // Join only unique identifier pairs
}
