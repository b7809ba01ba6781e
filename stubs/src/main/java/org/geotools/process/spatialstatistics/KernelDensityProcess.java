/*
 * Stands in for KernelDensityProcess of GeoTools' spatial-statistics add-on, which Maven Central
 * does not serve.
 */
package org.geotools.process.spatialstatistics;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.util.ProgressListener;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridCoverageFactory;
import org.geotools.data.DataUtilities;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.process.spatialstatistics.enumeration.KernelType;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;

/**
 * Estimates the density of features on a grid with a kernel.
 */
public class KernelDensityProcess {

    /** Cells along the shorter side of the extent when no cell size is given. */
    private static final double DEFAULT_CELLS = 250;

    /** Search radii along the shorter side of the extent when no radius is given. */
    private static final double DEFAULT_RADII = 30;

    /**
     * Returns a one-band grid in the input's CRS over the extent (the input's bounds when null),
     * laid out from its top-left corner. Each cell holds the density at its centre: the sum, over
     * the feature centroids within the search radius r, of the population value (1 when the field
     * is null or blank) times the quadratic kernel 3/(π r²)·(1 − d²/r²)². A null or non-positive
     * cell size is the shorter side of the extent divided by 250, a null or non-positive radius
     * that side divided by 30. The quadratic kernel is the only one, so kernelType is not read;
     * nor is the monitor.
     */
    public static GridCoverage2D process(SimpleFeatureCollection inputFeatures, KernelType kernelType,
            String populationField, Double searchRadius, Double cellSize, ReferencedEnvelope extent,
            ProgressListener monitor) {
        ReferencedEnvelope bounds = extent != null ? extent : inputFeatures.getBounds();
        double side = Math.min(bounds.getWidth(), bounds.getHeight());
        double size = cellSize != null && cellSize > 0 ? cellSize : side / DEFAULT_CELLS;
        double r = searchRadius != null && searchRadius > 0 ? searchRadius : side / DEFAULT_RADII;
        int cols = (int) Math.ceil(bounds.getWidth() / size);
        int rows = (int) Math.ceil(bounds.getHeight() / size);
        double minX = bounds.getMinX();
        double maxY = bounds.getMaxY();
        boolean weighted = populationField != null && !populationField.isBlank();

        // Row 0 is the top of the grid; each centroid adds to the cells around it whose centres
        // lie within r.
        float[][] matrix = new float[rows][cols];
        for (SimpleFeature feature : DataUtilities.list(inputFeatures)) {
            Point c = ((Geometry) feature.getDefaultGeometry()).getCentroid();
            double population = weighted ? ((Number) feature.getAttribute(populationField)).doubleValue() : 1;
            int firstRow = cell(maxY - c.getY() - r, size, rows);
            int lastRow = cell(maxY - c.getY() + r, size, rows);
            int firstCol = cell(c.getX() - r - minX, size, cols);
            int lastCol = cell(c.getX() + r - minX, size, cols);
            for (int row = firstRow; row <= lastRow; row++) {
                for (int col = firstCol; col <= lastCol; col++) {
                    double dx = minX + (col + 0.5) * size - c.getX();
                    double dy = maxY - (row + 0.5) * size - c.getY();
                    double q = (dx * dx + dy * dy) / (r * r);
                    if (q < 1) {
                        // The quadratic kernel is used for every kernelType here, whereas the
                        // add-on weights by the kernel that kernelType selects.
                        matrix[row][col] += (float) (population * 3 / (Math.PI * r * r) * (1 - q) * (1 - q));
                    }
                }
            }
        }
        ReferencedEnvelope grid = new ReferencedEnvelope(minX, minX + cols * size, maxY - rows * size, maxY,
                inputFeatures.getSchema().getCoordinateReferenceSystem());
        return new GridCoverageFactory().create("density", matrix, grid);
    }

    /** Returns the index of the cell at the given offset along an axis, kept within the grid. */
    private static int cell(double offset, double size, int count) {
        return Math.max(0, Math.min(count - 1, (int) Math.floor(offset / size)));
    }
}
