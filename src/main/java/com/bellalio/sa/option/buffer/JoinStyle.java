package com.bellalio.sa.option.buffer;

/**
 * Enum representing line join styles for buffers.
 */
public enum JoinStyle {
    /**
     * Codes returned by getValue; mitreLimit on BufferOption only matters with MITRE.
     */
    ROUND(1),  // Round joins
    MITRE(2),  // Mitre/square joins
    BEVEL(3);  // Bevel joins

    private final int value;

    JoinStyle(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
