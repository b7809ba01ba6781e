package com.bellalio.sa;

/**
 * Checked exception thrown when a spatial analysis operation cannot be completed.
 */
public class AnalysisException extends Exception {

    public AnalysisException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying cause, so its stack trace travels with the message.
     */
    public AnalysisException(String message, Throwable cause) {
        super(message, cause);
    }
}
