/*
 * Stands in for CoverageClassStats of GeoTools' gt-process-raster module, which Maven Central does
 * not serve.
 */
package org.geotools.process.raster;

import java.awt.image.Raster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.geotools.api.util.ProgressListener;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.process.classify.ClassificationMethod;
import org.jaitools.numeric.Range;
import org.jaitools.numeric.Statistic;

/**
 * Splits the values of a coverage band into classes.
 */
public class CoverageClassStats {

    /**
     * Returns the class ranges of the band's values (band 0 when null), NaN cells and cells equal
     * to noData left out. Each range holds its lower break and not its upper one, except the last,
     * which is closed at the maximum. A class between two equal breaks is dropped, so fewer ranges
     * than classes can come back. No statistics are computed, so stats is not read; nor is the
     * listener.
     */
    public Results execute(GridCoverage2D coverage, Set<Statistic> stats, Integer band, Integer classes,
            ClassificationMethod method, Double noData, ProgressListener progressListener) {
        Raster data = coverage.getRenderedImage().getData();
        double[] cells = data.getSamples(data.getMinX(), data.getMinY(), data.getWidth(), data.getHeight(),
                band != null ? band : 0, (double[]) null);
        double[] values = Arrays.stream(cells)
                .filter(v -> !Double.isNaN(v) && (noData == null || v != noData))
                .sorted()
                .toArray();
        double[] breaks = switch (method) {
            case EQUAL_INTERVAL -> equalIntervalBreaks(values, classes);
            case QUANTILE -> quantileBreaks(values, classes);
            case NATURAL_BREAKS -> naturalBreaks(values, classes);
        };
        List<Range<Double>> ranges = new ArrayList<>();
        for (int i = 0; i < classes; i++) {
            boolean last = i == classes - 1;
            if (last || breaks[i] < breaks[i + 1]) {
                ranges.add(Range.create(breaks[i], true, breaks[i + 1], last));
            }
        }
        return new Results(ranges);
    }

    /** Returns the classes + 1 breaks that cut the span of the sorted values into equal parts. */
    private static double[] equalIntervalBreaks(double[] values, int classes) {
        double min = values[0];
        double max = values[values.length - 1];
        double[] breaks = new double[classes + 1];
        for (int i = 0; i < classes; i++) {
            breaks[i] = min + i * (max - min) / classes;
        }
        breaks[classes] = max;
        return breaks;
    }

    /** Returns the classes + 1 breaks that put about as many sorted values in each class. */
    private static double[] quantileBreaks(double[] values, int classes) {
        double[] breaks = new double[classes + 1];
        for (int i = 0; i < classes; i++) {
            breaks[i] = values[i * values.length / classes];
        }
        breaks[classes] = values[values.length - 1];
        return breaks;
    }

    /**
     * Returns the classes + 1 Jenks natural breaks of the sorted values: the cuts with the least
     * total squared deviation from the class means, found by dynamic programming.
     */
    private static double[] naturalBreaks(double[] values, int classes) {
        int n = values.length;
        // cost[j][m]: least squared deviation of the first m values in j classes; first[j][m]:
        // index of the first value of the last of those classes.
        double[][] cost = new double[classes + 1][n + 1];
        int[][] first = new int[classes + 1][n + 1];
        for (double[] row : cost) {
            Arrays.fill(row, Double.POSITIVE_INFINITY);
        }
        cost[0][0] = 0;
        for (int m = 1; m <= n; m++) {
            double sum = 0;
            double sumOfSquares = 0;
            for (int i = m - 1; i >= 0; i--) {
                sum += values[i];
                sumOfSquares += values[i] * values[i];
                double deviation = sumOfSquares - sum * sum / (m - i);
                for (int j = 1; j <= classes; j++) {
                    if (cost[j - 1][i] + deviation < cost[j][m]) {
                        cost[j][m] = cost[j - 1][i] + deviation;
                        first[j][m] = i;
                    }
                }
            }
        }
        double[] breaks = new double[classes + 1];
        breaks[classes] = values[n - 1];
        for (int j = classes, m = n; j >= 1; j--) {
            m = first[j][m];
            breaks[j - 1] = values[m];
        }
        return breaks;
    }

    /**
     * The class ranges of a coverage, in ascending order.
     */
    public static class Results {

        private final List<Range<Double>> ranges;

        Results(List<Range<Double>> ranges) {
            this.ranges = ranges;
        }

        /** Returns the number of classes. */
        public int size() {
            return ranges.size();
        }

        /** Returns the range of class i, counted from 0. */
        public Range range(int i) {
            return ranges.get(i);
        }
    }
}
