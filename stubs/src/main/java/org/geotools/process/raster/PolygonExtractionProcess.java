/*
 * Stands in for PolygonExtractionProcess of GeoTools' gt-process-raster module, which Maven Central
 * does not serve.
 */
package org.geotools.process.raster;

import java.awt.image.Raster;
import java.util.Collection;
import java.util.List;

import org.geotools.api.util.ProgressListener;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.jaitools.numeric.Range;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;

/**
 * Turns the cells of a coverage band into polygons.
 */
public class PolygonExtractionProcess {

    /**
     * Returns one square polygon per cell of the band, in the coverage's CRS and world coordinates,
     * with the attribute "value": with ranges, the 1-based index of the first range that holds the
     * cell's value; without ranges, the value itself. Cells equal to a no-data value, and with
     * ranges cells in no range, give no polygon. Cells are not merged, so insideEdges makes no
     * difference; roi and the listener are not read.
     */
    public SimpleFeatureCollection execute(GridCoverage2D coverage, Integer band, Boolean insideEdges, Geometry roi,
            Collection<Number> noDataValues, List<Range> classificationRanges, ProgressListener progressListener) {
        SimpleFeatureTypeBuilder tb = new SimpleFeatureTypeBuilder();
        tb.setName("polygons");
        tb.setCRS(coverage.getCoordinateReferenceSystem2D());
        tb.add("the_geom", Polygon.class);
        tb.add("value", Double.class);
        SimpleFeatureBuilder fb = new SimpleFeatureBuilder(tb.buildFeatureType());
        DefaultFeatureCollection polygons = new DefaultFeatureCollection();
        GeometryFactory gf = new GeometryFactory();

        Raster data = coverage.getRenderedImage().getData();
        ReferencedEnvelope bounds = coverage.getEnvelope2D();
        double cellWidth = bounds.getWidth() / data.getWidth();
        double cellHeight = bounds.getHeight() / data.getHeight();
        for (int row = 0; row < data.getHeight(); row++) {
            for (int col = 0; col < data.getWidth(); col++) {
                double value = data.getSampleDouble(data.getMinX() + col, data.getMinY() + row, band);
                if (noDataValues != null && noDataValues.stream().anyMatch(n -> n.doubleValue() == value)) {
                    continue;
                }
                double attribute = value;
                if (classificationRanges != null) {
                    attribute = classOf(value, classificationRanges);
                    if (attribute == 0) {
                        continue;
                    }
                }
                // Row 0 is the top of the coverage.
                double x = bounds.getMinX() + col * cellWidth;
                double y = bounds.getMaxY() - row * cellHeight;
                // Each cell becomes its own square here, whereas GeoTools' process merges
                // neighbouring cells of one value into a single polygon and keeps to the roi when
                // one is given.
                fb.add(gf.toGeometry(new Envelope(x, x + cellWidth, y - cellHeight, y)));
                fb.add(attribute);
                polygons.add(fb.buildFeature(null));
            }
        }
        return polygons;
    }

    /** Returns the 1-based index of the first range that holds the value, 0 when none does. */
    @SuppressWarnings("unchecked")
    private static int classOf(double value, List<Range> ranges) {
        for (int i = 0; i < ranges.size(); i++) {
            if (ranges.get(i).contains(value)) {
                return i + 1;
            }
        }
        return 0;
    }
}
