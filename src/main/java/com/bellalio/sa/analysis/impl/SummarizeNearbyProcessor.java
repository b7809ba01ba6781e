package com.bellalio.sa.analysis.impl;

import com.bellalio.sa.AnalysisException;
import com.bellalio.sa.analysis.SingleInputProcessor;
import com.bellalio.sa.model.WeightedFeature;
import com.bellalio.sa.option.summarizeNearby.SummarizeNearbyOption;
import com.bellalio.sa.util.FeatureValidationUtils;
import com.bellalio.sa.util.GeometryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * Summarizes the input features that intersect a boundary built from the
 * option geometry, optionally buffered by the given buffer size.
 */
public class SummarizeNearbyProcessor implements SingleInputProcessor<SummarizeNearbyOption> {
    // Regular expressions for matching aggregate statistics expressions like SUM.field, AVG.field
    private static final Pattern STAT_PATTERN = Pattern.compile("^(SUM|AVG|MIN|MAX|COUNT|STD)\\.(.+)$", Pattern.CASE_INSENSITIVE);

    /**
     * Produces exactly one feature whose geometry is the boundary, even when no input feature
     * intersects it; the statistics are then null and the count is 0.
     */
    @Override
    public SimpleFeatureCollection run(SimpleFeatureCollection input, SummarizeNearbyOption options) throws AnalysisException {
        // Step 0: Validate input
        GeometryUtils.validateNotGeometryCollection(input);
        FeatureValidationUtils.validateStatisticsFields(input, options.statisticsFields());

        DefaultFeatureCollection result = new DefaultFeatureCollection();
        // Detect geometry type of the input layer
        Class<?> geomClass = input.getSchema().getGeometryDescriptor().getType().getBinding();
        boolean isPoint = Point.class.isAssignableFrom(geomClass) || MultiPoint.class.isAssignableFrom(geomClass);
        boolean isLine = LineString.class.isAssignableFrom(geomClass) || MultiLineString.class.isAssignableFrom(geomClass);
        boolean isPolygon = Polygon.class.isAssignableFrom(geomClass) || MultiPolygon.class.isAssignableFrom(geomClass);

        Geometry boundaryGeometry;
        // The buffer distance is truncated to an int, so a size of 0.7 counts as no buffer and 2.9
        // buffers by 2, in the units of the option geometry's coordinates.
        if (options.bufferSize() != null && options.bufferSize().intValue() > 0) {
            boundaryGeometry = options.geometry().buffer(options.bufferSize().intValue());
        } else if (options.geometry().getDimension() < 2) {
            // The guard tests the option geometry: a point or line boundary with no positive
            // buffer is rejected, while a polygon boundary is used unbuffered for any layer.
            throw new AnalysisException("The boundary geometry is a Point or Line type. " +
                    "Please specify a buffer size to perform a valid spatial analysis.");
        } else {
            boundaryGeometry = options.geometry();
        }

        // Step 1: Collect features inside boundary with weights
        List<WeightedFeature> weightedFeatures = new ArrayList<>();
        try (SimpleFeatureIterator inputIt = input.features()) {
            while (inputIt.hasNext()) {
                SimpleFeature feature = inputIt.next();
                Geometry geom = (Geometry) feature.getDefaultGeometry();
                // Features with a null geometry are skipped entirely, so they add nothing to any
                // statistic or to summarize_count.
                if (geom != null && boundaryGeometry.intersects(geom)) {
                    Geometry intersectGeom = boundaryGeometry.intersection(geom);
                    double weight = 1.0;
                    if (isLine && geom.getLength() > 0) {
                        // The weight is the share of the feature inside the boundary. A 10-unit
                        // line with 4 units inside gets 0.4. A zero-length line keeps 1.0, like a point.
                        weight = intersectGeom.getLength() / geom.getLength();
                    } else if (isPolygon && geom.getArea() > 0) {
                        // A polygon of area 50 with 20 inside gets a weight of 0.4. Point layers
                        // keep a weight of 1.0, since they are either inside or not.
                        weight = intersectGeom.getArea() / geom.getArea();
                    }
                    weightedFeatures.add(new WeightedFeature(feature, weight));
                }
            }
        }

        // Step 2: Summarize attributes within boundary
        Map<String, Object> summaryAttributes = computeStatistics(weightedFeatures, options);
        if (options.includeGeometrySummary()) {
            double total = 0.0;
            if (isLine) {
                total = weightedFeatures.stream()
                        .mapToDouble(wf -> {
                            Geometry g = (Geometry) wf.feature().getDefaultGeometry();
                            return g != null ? wf.weight() * g.getLength() : 0.0;
                        }).sum();
                // Because each weight is the clipped share, weight times the full length equals
                // the clipped length, so this total is the length inside the boundary.
                summaryAttributes.put("summarize_length", total);
            } else if (isPolygon) {
                total = weightedFeatures.stream()
                        .mapToDouble(wf -> {
                            Geometry g = (Geometry) wf.feature().getDefaultGeometry();
                            return g != null ? wf.weight() * g.getArea() : 0.0;
                        }).sum();
                summaryAttributes.put("summarize_area", total);
            }
            // This counts every intersecting feature, however small its clipped share, not a
            // weighted count.
            summaryAttributes.put("summarize_count", weightedFeatures.size());
        }

        // Step 3: Build output feature
        SimpleFeatureType outType = buildOutputType(summaryAttributes, boundaryGeometry);
        SimpleFeatureBuilder builder = new SimpleFeatureBuilder(outType);
        for (Map.Entry<String, Object> entry : summaryAttributes.entrySet()) {
            builder.set(entry.getKey(), entry.getValue());
        }
        // "geometry" is the attribute name that buildOutputType adds, so these two must stay in
        // step.
        builder.set("geometry", boundaryGeometry);

        SimpleFeature summaryFeature = builder.buildFeature(null); // No need for FID here
        result.add(summaryFeature);
        return result;
    }

    private Map<String, Object> computeStatistics(List<WeightedFeature> weightedFeatures, SummarizeNearbyOption options) {
        Map<String, Object> results = new HashMap<>();
        Set<String> processed = new HashSet<>();

        for (String expr : options.statisticsFields().split(",")) {
            expr = expr.trim();
            // A repeated expression is computed once; its result key is the trimmed text, so
            // "SUM.a" and " SUM.a" collapse to one key.
            if (!processed.add(expr)) continue;

            // Effective sum of weights for this expression, used by AVG and STD
            double totalWeight = 0.0;

            Matcher matcher = STAT_PATTERN.matcher(expr);
            if (!matcher.matches()) {
                // Text that is not in STAT_PATTERN form still becomes an output attribute, with a
                // null value.
                results.put(expr, null);
                continue;
            }

            // The pattern is case-insensitive, so the prefix is upper-cased: "sum.x" is summed
            // like "SUM.x".
            String prefix = matcher.group(1).toUpperCase();
            String field = matcher.group(2);

            List<Double> values = new ArrayList<>();
            List<Double> weights = new ArrayList<>();
            for (WeightedFeature wf : weightedFeatures) {
                Object valObj = wf.feature().getAttribute(field);
                if (valObj == null) continue;

                if (valObj instanceof Number num) {
                    double d = num.doubleValue();
                    if (Double.isNaN(d) || Double.isInfinite(d)) continue;
                    values.add(d);
                    weights.add(wf.weight());
                    totalWeight += wf.weight();
                } else {
                    // A non-numeric value is kept as NaN so that COUNT still includes it. MIN, MAX,
                    // SUM and STD skip it, and its weight stays out of the AVG and STD divisor.
                    values.add(Double.NaN);
                    weights.add(wf.weight());
                }
            }

            // Null, NaN and infinite numeric values never reach the lists. If none remain, every
            // statistic is null. MIN, MAX and COUNT tolerate a zero total weight because they
            // ignore the weights.
            if (values.isEmpty() || (totalWeight == 0 && List.of("SUM", "AVG", "STD").contains(prefix))) {
                results.put(expr, null);
                continue;
            }

            switch (prefix) {
                case "SUM" -> results.put(expr, sum(values, weights));
                // This is a weighted mean. Values 10 and 20 with weights 1 and 0.5 give (10 + 10)
                // / 1.5 ≈ 13.33.
                case "AVG" -> results.put(expr, sum(values, weights) / totalWeight);
                case "MIN" -> results.put(expr, values.stream()
                        .filter(Objects::nonNull)
                        .filter(v -> !Double.isNaN(v))
                        .mapToDouble(Double::doubleValue)
                        .min()
                        .orElse(Double.NaN));
                case "MAX" -> results.put(expr, values.stream()
                        .filter(Objects::nonNull)
                        .filter(v -> !Double.isNaN(v))
                        .mapToDouble(Double::doubleValue)
                        .max()
                        .orElse(Double.NaN));
                // The count ignores the weights, so a feature only 1% inside counts as 1.
                case "COUNT" -> results.put(expr, values.stream()
                        .filter(Objects::nonNull)
                        .count());
                case "STD" -> {
                    // This is the population form, weighted and divided by the total weight.
                    // Values 2 and 4 with weight 1 each give a mean of 3, a variance of 1 and an
                    // STD of 1.
                    double avg = sum(values, weights) / totalWeight;
                    double variance = 0.0;
                    for (int i = 0; i < values.size(); i++) {
                        if (Double.isNaN(values.get(i))) continue;
                        double diff = values.get(i) - avg;
                        variance += diff * diff * weights.get(i);
                    }
                    variance /= totalWeight;
                    results.put(expr, Math.sqrt(variance));
                }
                default -> results.put(expr, null);
            }
        }
        return results;
    }

    /**
     * NaN values, which stand for non-numeric ones, are skipped.
     */
    private double sum(List<Double> values, List<Double> weights) {
        double total = 0.0;
        for (int i = 0; i < values.size(); i++) {
            if (Double.isNaN(values.get(i))) continue;
            total += values.get(i) * weights.get(i);
        }
        return total;
    }

    private SimpleFeatureType buildOutputType(Map<String, Object> summaryAttributes, Geometry geometry) {
        SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
        builder.setName("summarized_result");
        for (Map.Entry<String, Object> entry : summaryAttributes.entrySet()) {
            builder.add(entry.getKey(), entry.getValue() != null ? entry.getValue().getClass() : Object.class);
        }
        // The boundary is typed Polygon unless it is a MultiPolygon. A buffer yields a polygon,
        // and an unbuffered boundary is only used when the option geometry is a polygon.
        if (geometry instanceof MultiPolygon) {
            builder.add("geometry", MultiPolygon.class);
        } else {
            builder.add("geometry", Polygon.class);
        }
        return builder.buildFeatureType();
    }
}
