/*
 * For each boundary feature, scans the whole input layer, keeps the features whose geometry
 * intersects that boundary, and weights each one by the share of its length (line layers) or area
 * (polygon layers) that falls inside, while point layers keep weight 1. Those weighted features
 * feed the statistics parsed from the comma-separated statistics option, plus optional length,
 * area and count totals. The result holds one feature per boundary, carrying the boundary's own
 * attributes and ID followed by the summary columns. The input layer is re-read once per boundary,
 * so the work grows with boundaries times input features.
 */
package com.bellalio.sa.analysis.impl;

import com.bellalio.sa.AnalysisException;
import com.bellalio.sa.analysis.DualInputProcessor;
import com.bellalio.sa.model.WeightedFeature;
import com.bellalio.sa.option.summarizeWithin.SummarizeWithinOption;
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

import javax.validation.constraints.NotNull;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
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
 * Summarizes weighted features within each boundary from the input layer.
 * Supports statistics like SUM, AVG, MIN, MAX, COUNT, STD.
 */
public class SummarizeWithinProcessor implements DualInputProcessor<@NotNull SummarizeWithinOption> {

    /**
     * The prefix group is case-insensitive; computeStatistics upper-cases the matched prefix.
     */
    private static final Pattern STAT_PATTERN = Pattern.compile("^(SUM|AVG|MIN|MAX|COUNT|STD)\\.(.+)$", Pattern.CASE_INSENSITIVE);

    @Override
    public SimpleFeatureCollection run(
            @NotNull SimpleFeatureCollection boundaries,
            @NotNull SimpleFeatureCollection input,
            @NotNull SummarizeWithinOption options) throws AnalysisException {

        // Only the input layer is validated; boundary geometries are used as they come, and a null
        // boundary geometry summarizes no features.
        GeometryUtils.validateNotGeometryCollection(input);
        FeatureValidationUtils.validateStatisticsFields(input, options.statisticsFields());

        DefaultFeatureCollection result = new DefaultFeatureCollection();

        // Detect geometry type of the input layer
        Class<?> geomClass = input.getSchema().getGeometryDescriptor().getType().getBinding();
        // The flags come from the schema binding, not from each feature; a layer bound to plain
        // Geometry sets none of them, so every feature keeps weight 1 and no length or area total
        // is written.
        boolean isPoint = Point.class.isAssignableFrom(geomClass) || MultiPoint.class.isAssignableFrom(geomClass);
        boolean isLine = LineString.class.isAssignableFrom(geomClass) || MultiLineString.class.isAssignableFrom(geomClass);
        boolean isPolygon = Polygon.class.isAssignableFrom(geomClass) || MultiPolygon.class.isAssignableFrom(geomClass);

        // Each boundary builds its own weighted list, so statistics never mix features from
        // different boundaries.
        try (SimpleFeatureIterator boundaryIt = boundaries.features()) {
            while (boundaryIt.hasNext()) {
                SimpleFeature boundary = boundaryIt.next();
                Geometry boundaryGeometry = (Geometry) boundary.getDefaultGeometry();

                // List of weighted features inside current boundary
                List<WeightedFeature> weightedFeatures = new ArrayList<>();

                // A fresh iterator is opened and closed for every boundary, because the whole
                // input layer is scanned again each time.
                try (SimpleFeatureIterator inputIt = input.features()) {
                    // Find intersecting features and calculate weights
                    while (inputIt.hasNext()) {
                        SimpleFeature feature = inputIt.next();
                        Geometry geom = (Geometry) feature.getDefaultGeometry();
                        if (geom != null && boundaryGeometry != null && boundaryGeometry.intersects(geom)) {
                            // The intersection is only computed after intersects passes, and the
                            // clipped geometry is used just to derive the weight.
                            Geometry intersectGeom = boundaryGeometry.intersection(geom);
                            // Default weight is 1, but may be reduced based on geometry type
                            // in the case of Polygon and Line geometry types
                            double weight = 1.0;
                            if (isLine && geom.getLength() > 0) {
                                // The weight is the clipped share of the line; a zero-length line
                                // keeps 1, as point layers always do.
                                weight = intersectGeom.getLength() / geom.getLength();
                            } else if (isPolygon && geom.getArea() > 0) {
                                // A 20-unit polygon with 5 units inside the boundary gets weight
                                // 0.25.
                                weight = intersectGeom.getArea() / geom.getArea();
                            }
                            // A feature touching several boundaries is added to each list with its
                            // own weight, so a polygon split 0.25/0.75 between two boundaries
                            // contributes a quarter of its value to one and three quarters to the
                            // other.
                            weightedFeatures.add(new WeightedFeature(feature, weight));
                        }
                    }
                }

                // Compute summary statistics from weighted features
                Map<String, Object> summaryAttributes = computeStatistics(weightedFeatures, options);
                // Weight times full length or area equals the clipped amount, so a 10-unit line
                // with weight 0.4 adds 4. summarize_count counts intersecting features, not their
                // weights, and point layers get only the count.
                if (options.includeGeometrySummary()) {
                    double total = 0.0;
                    if (isLine) {
                        total = weightedFeatures.stream()
                                .mapToDouble(wf -> {
                                    Geometry g = (Geometry) wf.feature().getDefaultGeometry();
                                    return g != null ? wf.weight() * g.getLength() : 0.0;
                                }).sum();
                        summaryAttributes.put("summarize_length", total);
                    } else if (isPolygon) {
                        total = weightedFeatures.stream()
                                .mapToDouble(wf -> {
                                    Geometry g = (Geometry) wf.feature().getDefaultGeometry();
                                    return g != null ? wf.weight() * g.getArea() : 0.0;
                                }).sum();
                        summaryAttributes.put("summarize_area", total);
                    }
                    summaryAttributes.put("summarize_count", weightedFeatures.size());
                }

                // Creates SimpleFeatureType from the boundary and summary attributes
                SimpleFeatureType outType = buildOutputType("summarized_result", boundary, summaryAttributes);
                // The schema is rebuilt for each boundary because the summary column types are
                // taken from that boundary's values.
                SimpleFeatureBuilder builder = new SimpleFeatureBuilder(outType);

                // Copy boundary attributes, then add summary attributes
                for (AttributeDescriptor attr : boundary.getFeatureType().getAttributeDescriptors()) {
                    // Every boundary attribute is copied by name, the geometry included, so the
                    // output geometry is the boundary itself.
                    builder.set(attr.getName(), boundary.getAttribute(attr.getName()));
                }
                for (Map.Entry<String, Object> entry : summaryAttributes.entrySet()) {
                    builder.set(entry.getKey(), entry.getValue());
                }

                // Reusing the boundary ID ties each output feature to its source boundary
                // one-to-one.
                SimpleFeature summaryFeature = builder.buildFeature(boundary.getID());
                result.add(summaryFeature);
            }
        }
        return result;
    }

    /**
     * Expressions are trimmed and de-duplicated by exact text, so "SUM.pop" and "sum.pop" both
     * produce their own keys. Text that does not match the pattern is still added, with a null
     * value.
     */
    private Map<String, Object> computeStatistics(List<WeightedFeature> weightedFeatures, SummarizeWithinOption options) {
        Map<String, Object> results = new HashMap<>();
        Set<String> processed = new HashSet<>();

        for (String expr : options.statisticsFields().split(",")) {
            expr = expr.trim();
            if (!processed.add(expr)) continue;

            // Effective sum of weights for this expression, used by AVG and STD
            double totalWeight = 0.0;

            Matcher matcher = STAT_PATTERN.matcher(expr);
            if (!matcher.matches()) {
                results.put(expr, null);
                continue;
            }

            String prefix = matcher.group(1).toUpperCase();
            String field = matcher.group(2);

            List<Double> values = new ArrayList<>();
            List<Double> weights = new ArrayList<>();
            for (WeightedFeature wf : weightedFeatures) {
                Object valObj = wf.feature().getAttribute(field);
                // Null attribute values are dropped before any statistic, so COUNT does not
                // include them.
                if (valObj == null) continue;

                if (valObj instanceof Number num) {
                    double d = num.doubleValue();
                    // NaN and infinite numbers are dropped entirely and add neither a value nor a
                    // weight.
                    if (Double.isNaN(d) || Double.isInfinite(d)) continue;
                    values.add(d);
                    weights.add(wf.weight());
                    totalWeight += wf.weight();
                } else {
                    // A non-numeric value is kept as NaN for COUNT. This file's sum skips NaN
                    // pairs, and their weights stay out of totalWeight, so AVG is not lowered.
                    values.add(Double.NaN);
                    weights.add(wf.weight());
                }
            }

            // With no values every statistic is null, COUNT included. If only non-numeric values
            // were found, SUM, AVG and STD become null, MIN and MAX fall back to NaN, and COUNT
            // still counts them.
            if (values.isEmpty() || (totalWeight == 0 && List.of("SUM", "AVG", "STD").contains(prefix))) {
                results.put(expr, null);
                continue;
            }

            switch (prefix) {
                // Values 10 and 20 with weights 0.5 and 1 give 10·0.5 + 20·1 = 25.
                case "SUM" -> results.put(expr, sum(values, weights));
                // Continuing the SUM example, 25 / 1.5 ≈ 16.67.
                case "AVG" -> results.put(expr, sum(values, weights) / totalWeight);
                // MIN and MAX ignore weights: a feature only partly inside the boundary still
                // reports its full value.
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
                // COUNT returns a Long and counts the kept entries, numeric and non-numeric,
                // without weighting.
                case "COUNT" -> results.put(expr, values.stream()
                        .filter(Objects::nonNull)
                        .count());
                case "STD" -> {
                    // The mean and the variance loop below both skip NaN values, so a
                    // non-numeric value does not make the STD NaN.
                    double avg = sum(values, weights) / totalWeight;
                    // This is the weighted population variance around the weighted mean: values 10
                    // and 20 with weight 1 each give a mean of 15, a variance of (25 + 25) / 2 =
                    // 25, and an STD of 5.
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
     * A pair adds nothing when either its value or its weight is null or NaN; all others add value
     * times weight.
     */
    private double sum(List<Double> values, List<Double> weights) {
        double total = 0.0;
        for (int i = 0; i < values.size(); i++) {
            Double v = values.get(i);
            Double w = weights.get(i);
            if (v == null || w == null || Double.isNaN(v) || Double.isNaN(w)) continue;
            total += v * w;
        }
        return total;
    }

    /**
     * Boundary attributes keep their order and come first, followed by the summary columns in the
     * HashMap's iteration order.
     */
    private SimpleFeatureType buildOutputType(String name, SimpleFeature base, Map<String, Object> summaryAttributes) {
        SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
        builder.setName(name);
        builder.addAll(base.getFeatureType().getAttributeDescriptors());
        for (Map.Entry<String, Object> entry : summaryAttributes.entrySet()) {
            // A null statistic takes the type the statistic has elsewhere, so every boundary
            // shares one schema: Long for COUNT, Double for the others.
            Class<?> type = entry.getValue() != null ? entry.getValue().getClass() : Object.class;
            Matcher matcher = STAT_PATTERN.matcher(entry.getKey());
            // An expression that does not match the pattern and has a null value stays typed as
            // Object.
            if (entry.getValue() == null && matcher.matches()) {
                type = matcher.group(1).equalsIgnoreCase("COUNT") ? Long.class : Double.class;
            }
            builder.add(entry.getKey(), type);
        }
        return builder.buildFeatureType();
    }

}
