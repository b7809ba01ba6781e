package com.bellalio.sa.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.geotools.api.util.ProgressListener;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.feature.FeatureCollection;
import org.geotools.process.classify.ClassificationMethod;
import org.geotools.process.raster.CoverageClassStats;
import org.geotools.process.vector.FeatureClassStats;
import org.jaitools.numeric.Range;
import org.jaitools.numeric.Statistic;

/**
 * Thin wrappers that turn GeoTools classification results into plain lists of ranges.
 */
public class ClassificationUtils {

    /**
     * Executes CoverageClassStats to classify a GridCoverage2D into a fixed number of classes.
     *
     * @param coverage   the input grid coverage
     * @param stats      the set of statistics to include
     * @param band       the band index to classify
     * @param classes    number of classes to extract
     * @param method     the classification method
     * @param noData     optional no-data value
     * @param listener   progress listener
     * @return a list of {@link Range} objects that define the classes
     * @throws IOException if statistics calculation fails
     */
    public static List<Range> getCoverageClassification(GridCoverage2D coverage,
                                                        Set<Statistic> stats,
                                                        Integer band,
                                                        Integer classes,
                                                        ClassificationMethod method,
                                                        Double noData,
                                                        ProgressListener listener) throws IOException {
        CoverageClassStats coverageClassStats = new CoverageClassStats();
        // A null stats set is passed through unchanged; the raster polygonizing step relies on
        // that and asks only for the class ranges.
        CoverageClassStats.Results results = coverageClassStats.execute(coverage, stats, band, classes, method, noData, listener);

        List<Range> ranges = new ArrayList<>();

        // Ranges are returned in result index order, so index i corresponds to class i + 1 in the
        // polygonizing step.
        for (int i = 0; i < results.size(); i++) {
            ranges.add(results.range(i));
        }
        return ranges;
    }

    /**
     * Calculates classification ranges for a specified attribute in a feature collection.
     *
     * @param featureCollection the input feature collection
     * @param attribute         the attribute name to classify
     * @param stats             set of statistics to include
     * @param classes           number of classes to divide into
     * @param method            classification method
     * @param noData            optional no-data value
     * @param listener          progress listener
     * @return list of {@link Range} objects that represent the classes
     * @throws IOException if classification calculation fails
     */
    public static List<Range> getVectorClassification(FeatureCollection featureCollection,
                                                      String attribute,
                                                      Set<Statistic> stats,
                                                      Integer classes,
                                                      ClassificationMethod method,
                                                      Double noData,
                                                      ProgressListener listener) throws IOException {
        FeatureClassStats featureClassStats = new FeatureClassStats();
        // Null and empty inputs are handled by FeatureClassStats; no checks are made before the
        // call.
        FeatureClassStats.Results results = featureClassStats.execute(featureCollection, attribute, stats, classes, method, noData, listener);

        List<Range> ranges = new ArrayList<>();
        // The list has one range per class produced, which can be fewer than requested when the
        // data has few distinct values.
        for (int i = 0; i < results.size(); i++) {
            ranges.add(results.range(i));
        }
        return ranges;
    }

}
