/*
 * Tests DensityProcessor, which classifies kernel density into polygons, on a tight cluster of
 * five points with one far point. It also tests the KernelDensityProcess from the GeoTools spatial
 * statistics module directly, to pin the raster values that the classes come from. The first test
 * checks class ids, class bounds and geometry types, and which points the top class covers. The
 * second checks the peak value at a weighted point and zero outside the kernel radius.
 */
package com.bellalio.sa.analysis.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellalio.sa.option.density.DensityOption;
import com.bellalio.sa.util.TestUtils;

import java.awt.image.Raster;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.data.DataUtilities;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.process.classify.ClassificationMethod;
import org.geotools.process.spatialstatistics.KernelDensityProcess;
import org.geotools.process.spatialstatistics.enumeration.KernelType;
import org.geotools.referencing.CRS;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;

class DensityProcessorTest {

    private static final GeometryFactory GF = new GeometryFactory();

    private static Point point(double x, double y) {
        return GF.createPoint(new Coordinate(x, y));
    }

    @Test
    void highestClassCoversTheClusterAndNotTheFarPoint() throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Five points within a 20 m square around (1010, 1010), and one point about 2800 m away in
        // each direction.
        for (double[] xy : new double[][] {{1000, 1000}, {1020, 1000}, {1000, 1020}, {1020, 1020}, {1010, 1010},
                {3000, 3000}}) {
            rows.add(Map.of("geom", point(xy[0], xy[1])));
        }
        SimpleFeatureCollection in = TestUtils.createFeatureCollection("pts", "geom", rows, CRS.decode("EPSG:3857"));
        DensityOption options = new DensityOption(KernelType.Quadratic, null, 50.0, 300.0, null,
                ClassificationMethod.EQUAL_INTERVAL, 3, 0.0, true);

        List<SimpleFeature> out = DataUtilities.list(new DensityProcessor().run(in, options));

        // Three equal-interval classes give at most three features; empty classes may be left out.
        assertTrue(out.size() <= 3);
        Geometry top = null;
        for (SimpleFeature f : out) {
            int classId = (Integer) f.getAttribute("class_id");
            assertTrue(classId >= 1 && classId <= 3);
            // Each class feature carries its value range, with a lower bound strictly below its
            // upper bound.
            assertTrue((Double) f.getAttribute("class_min") < (Double) f.getAttribute("class_max"));
            assertTrue(f.getDefaultGeometry() instanceof MultiPolygon);
            if (classId == 3) {
                top = (Geometry) f.getDefaultGeometry();
            }
        }
        // If no feature has class 3, top stays null and contains throws NullPointerException.
        assertTrue(top.contains(point(1010, 1010)));
        assertFalse(top.intersects(point(3000, 3000)));
    }

    @Test
    void kernelDensityHoldsTheWeightedKernelPeakAtAPointAndZeroBeyondTheRadius() throws Exception {
        CoordinateReferenceSystem crs = CRS.decode("EPSG:3857");
        SimpleFeatureCollection in = TestUtils.createFeatureCollection("pts", "geom",
                Map.of("geom", point(55, 45), "pop", 4.0), crs);

        // "pop" weights the point, 25 is the kernel radius and 10 the cell size, so the 100 x 100
        // envelope becomes a 10 x 10 raster.
        Raster cells = KernelDensityProcess.process(in, KernelType.Quadratic, "pop", 25.0, 10.0,
                new ReferencedEnvelope(0, 100, 0, 100, crs), null).getRenderedImage().getData();

        // Row 0 is the top: the cell centred on (55, 45) is row 5, column 5.
        double peak = 4 * 3 / (Math.PI * 25 * 25);
        assertEquals(peak, cells.getSampleDouble(5, 5, 0), peak * 1e-6);
        // Column 5, row 0 is centred on (55, 95), 50 away from the point and beyond the 25 radius,
        // so its density is exactly 0.
        assertEquals(0.0, cells.getSampleDouble(5, 0, 0));
    }
}
