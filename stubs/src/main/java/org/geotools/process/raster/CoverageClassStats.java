/* SKELETON: to be written */
package org.geotools.process.raster;

import java.util.Set;

import org.geotools.api.util.ProgressListener;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.process.classify.ClassificationMethod;
import org.jaitools.numeric.Range;
import org.jaitools.numeric.Statistic;

public class CoverageClassStats {

    public Results execute(GridCoverage2D coverage, Set<Statistic> stats, Integer band, Integer classes,
            ClassificationMethod method, Double noData, ProgressListener progressListener) { throw new UnsupportedOperationException("not written yet"); }

    public static class Results {
        public int size() { throw new UnsupportedOperationException("not written yet"); }
        public Range range(int i) { throw new UnsupportedOperationException("not written yet"); }
    }
}
