/*
 * Stands in for the statistics-field handling of GeoTools' spatial-statistics add-on, which Maven
 * Central does not serve. Shared by DissolveProcess and PointStatisticsProcess.
 */
package org.geotools.process.spatialstatistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.Objects;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;

/**
 * The items of a comma-separated "PREFIX.field" list such as "SUM.pop,mean.area". The prefix may
 * be in any case and takes the aliases of com.bellalio.sa.model.StatisticsPrefix. Each item gives
 * one output attribute named PREFIX_field with the prefix upper-cased.
 */
final class StatisticsFields {

    /** The statistic an item computes; every prefix and alias maps onto one of these. */
    private enum Kind { FIRST, LAST, SUM, MEAN, MIN, MAX, RANGE, STD, VAR, COUNT }

    private record Item(Kind kind, String field, String outputName, Class<?> binding) {
    }

    private final List<Item> items = new ArrayList<>();

    /**
     * Parses the items; a null or blank list gives none. FIRST and LAST take the binding of their
     * field in sourceType, COUNT is Integer and every other statistic Double.
     */
    StatisticsFields(String statisticsFields, SimpleFeatureType sourceType) {
        if (statisticsFields == null || statisticsFields.isBlank()) {
            return;
        }
        for (String entry : statisticsFields.split(",")) {
            String trimmed = entry.trim();
            int dot = trimmed.indexOf('.');
            String prefix = trimmed.substring(0, dot).toUpperCase();
            String field = trimmed.substring(dot + 1);
            Kind kind = kindOf(prefix);
            Class<?> binding = switch (kind) {
                case FIRST, LAST -> sourceType.getDescriptor(field).getType().getBinding();
                case COUNT -> Integer.class;
                default -> Double.class;
            };
            items.add(new Item(kind, field, prefix + "_" + field, binding));
        }
    }

    private static Kind kindOf(String prefix) {
        return switch (prefix) {
            case "FST", "FIRST" -> Kind.FIRST;
            case "LST", "LAST" -> Kind.LAST;
            case "SUM" -> Kind.SUM;
            case "MEAN", "AVG", "AVE" -> Kind.MEAN;
            case "MIN", "MINIMUM" -> Kind.MIN;
            case "MAX", "MAXIMUM" -> Kind.MAX;
            case "RANGE", "RNG" -> Kind.RANGE;
            case "STD", "ST", "STANDARDDEVIATION" -> Kind.STD;
            case "VAR", "VARIANCE" -> Kind.VAR;
            case "COUNT", "CNT" -> Kind.COUNT;
            default -> throw new IllegalArgumentException("Unknown statistics prefix: " + prefix);
        };
    }

    /** Adds one attribute per item to the output type, in item order. */
    void addAttributes(SimpleFeatureTypeBuilder typeBuilder) {
        for (Item item : items) {
            typeBuilder.add(item.outputName(), item.binding());
        }
    }

    /** Computes every item over the given group of features, in item order. */
    List<Object> values(List<SimpleFeature> group) {
        List<Object> values = new ArrayList<>();
        for (Item item : items) {
            values.add(value(item, group));
        }
        return values;
    }

    /**
     * Null values are left out: FIRST and LAST are the first and last non-null values, COUNT
     * their number, and the numeric statistics (over the Number values) are null when none is left.
     * STD and VAR are population figures.
     */
    private static Object value(Item item, List<SimpleFeature> group) {
        List<Object> present = group.stream()
                .map(feature -> feature.getAttribute(item.field()))
                .filter(Objects::nonNull)
                .toList();
        if (item.kind() == Kind.FIRST || item.kind() == Kind.LAST) {
            return present.isEmpty() ? null
                    : present.get(item.kind() == Kind.FIRST ? 0 : present.size() - 1);
        }
        if (item.kind() == Kind.COUNT) {
            return present.size();
        }
        double[] numbers = present.stream()
                .filter(Number.class::isInstance)
                .mapToDouble(value -> ((Number) value).doubleValue())
                .toArray();
        if (numbers.length == 0) {
            return null;
        }
        DoubleSummaryStatistics summary = Arrays.stream(numbers).summaryStatistics();
        double mean = summary.getAverage();
        double variance = Arrays.stream(numbers).map(x -> (x - mean) * (x - mean)).sum() / numbers.length;
        return switch (item.kind()) {
            case SUM -> summary.getSum();
            case MEAN -> mean;
            case MIN -> summary.getMin();
            case MAX -> summary.getMax();
            case RANGE -> summary.getMax() - summary.getMin();
            case STD -> Math.sqrt(variance);
            default -> variance;
        };
    }
}
