/*
 * Tests getCoverageClassification on small float grids for three methods. Each result is compared
 * through its toString form, where the last range is closed and the others are half-open.
 */
package com.bellalio.sa.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridCoverageFactory;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.process.classify.ClassificationMethod;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.junit.jupiter.api.Test;

class ClassificationUtilsCoverageTest {

    private static GridCoverage2D coverage(float[][] cells) {
        // The envelope is as wide as the column count and as tall as the row count, so each cell
        // covers one unit.
        return new GridCoverageFactory().create("c", cells,
                new ReferencedEnvelope(0, cells[0].length, 0, cells.length, DefaultGeographicCRS.WGS84));
    }

    private static String classify(GridCoverage2D coverage, int classes, ClassificationMethod method, Double noData)
            throws Exception {
        // Only the class count, method and noData vary; the other arguments are null.
        return ClassificationUtils.getCoverageClassification(coverage, null, null, classes, method, noData, null)
                .toString();
    }

    @Test
    void equalIntervalSpansMinimumToMaximumIgnoringNoDataAndNaN() throws Exception {
        GridCoverage2D c = coverage(new float[][] {{-1, 2, 4}, {6, Float.NaN, 8}});
        // -1 is noData and NaN is skipped, leaving 2, 4, 6 and 8; (8 - 2) / 3 = 2 gives breaks at
        // 2, 4, 6 and 8.
        assertEquals("[[2.0, 4.0), [4.0, 6.0), [6.0, 8.0]]", classify(c, 3, ClassificationMethod.EQUAL_INTERVAL, -1.0));
    }

    @Test
    void quantileSplitsByCountAndNaturalBreaksAtTheWidestGap() throws Exception {
        GridCoverage2D c = coverage(new float[][] {{1, 2, 3}, {4, 10, 11}});
        // The six sorted values 1, 2, 3, 4, 10 and 11 split into two classes of three, with the
        // break at 4.
        assertEquals("[[1.0, 4.0), [4.0, 11.0]]", classify(c, 2, ClassificationMethod.QUANTILE, null));
        // The largest jump is from 4 to 10, so natural breaks puts the split at 10.
        assertEquals("[[1.0, 10.0), [10.0, 11.0]]", classify(c, 2, ClassificationMethod.NATURAL_BREAKS, null));
    }
}
