package com.bellalio.sa.option.buffer;

/**
 * Enum representing end cap styles for buffers.
 */
public enum EndCapStyle {
    /**
     * The integer codes are what getValue returns, so reordering constants leaves codes unchanged
     * but renumbering them changes behaviour downstream.
     */
    ROUND(1),   // Round caps at ends
    FLAT(2),    // Flat caps at ends
    SQUARE(3);  // Square caps at ends

    private final int value;

    EndCapStyle(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
