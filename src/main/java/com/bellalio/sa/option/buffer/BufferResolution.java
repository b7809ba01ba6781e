/*
 * Buffer resolution levels, each tied to a segment count that doubles per level: 4, 8, 16.
 */
package com.bellalio.sa.option.buffer;

/**
 * Enum representing buffer resolution options.
 */
public enum BufferResolution {
    LOW(4),
    MEDIUM(8),
    HIGH(16);

    private final int segments;

    BufferResolution(int segments) {
        this.segments = segments;
    }

    public int getSegments() {
        return segments;
    }
}
