package com.bellalio.sa.model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Enumeration of valid statistics prefix values.
 * These values describe the type of summary statistic to compute.
 *
 * <ul>
 *   <li><strong>FST / FIRST:</strong> The first value in the group</li>
 *   <li><strong>LST / LAST:</strong> The last value in the group</li>
 *   <li><strong>SUM:</strong> Total of all values in the group</li>
 *   <li><strong>AVG / MEAN / AVE:</strong> Mean (average) of the values</li>
 *   <li><strong>MIN / MINIMUM:</strong> Smallest value in the group</li>
 *   <li><strong>MAX / MAXIMUM:</strong> Greatest value in the group</li>
 *   <li><strong>RNG / RANGE:</strong> Difference between MAX and MIN</li>
 *   <li><strong>STD / ST / STANDARDDEVIATION:</strong> Standard deviation of values</li>
 *   <li><strong>VAR / VARIANCE:</strong> Statistical variance</li>
 *   <li><strong>CNT / COUNT:</strong> Number of features in the group</li>
 * </ul>
 */
public enum StatisticsPrefix {
    FST, FIRST,
    LST, LAST,
    SUM,
    MEAN, AVG, AVE,
    MIN, MINIMUM,
    MAX, MAXIMUM,
    RANGE, RNG,
    STD, ST, STANDARDDEVIATION,
    VAR, VARIANCE,
    COUNT, CNT;

    /**
     * Filled once in the static block and never changed afterwards.
     */
    private static final Set<String> ALLOWED = new HashSet<>();

    static {
        // Every constant name, including aliases such as AVG and AVE, becomes a separate allowed
        // value.
        Arrays.stream(values())
                .forEach(v -> ALLOWED.add(v.name()));
    }

    /**
     * Validates whether the input string is a valid statistics value.
     *
     * @param value the input string (case-insensitive)
     * @return {@code true} if valid, else {@code false}
     */
    public static boolean isValid(String value) {
        // Input is upper-cased before lookup, so "mean" and "Mean" both match MEAN; a null value
        // throws NullPointerException.
        return ALLOWED.contains(value.toUpperCase());
    }

    /**
     * Gets all allowed statistics values.
     *
     * @return immutable set of allowed values
     */
    public static Set<String> allowedValues() {
        // Returns an unmodifiable copy so callers cannot change the internal set.
        return Set.copyOf(ALLOWED);
    }

    /**
     * Gets all allowed statistics values as a string.
     *
     * @return all allowed values as a string
     */
    public static String allowedValuesString() {
        // HashSet order is unspecified, so the listing order may differ from declaration order.
        return String.join(", ", ALLOWED);
    }
}
