/*
 * Turns a raster coverage into classed polygon features. It computes class ranges for one band,
 * polygonizes the coverage by those ranges, then groups the resulting polygons by class number.
 * Each non-empty class becomes one feature with a MultiPolygon geometry, its class number, and its
 * range's min and max. The ranges list drives both extraction and output, so class n pairs with
 * ranges entry n-1.
 */
package com.bellalio.sa.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.util.ProgressListener;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.process.classify.ClassificationMethod;
import org.geotools.process.raster.PolygonExtractionProcess;
import org.jaitools.numeric.Range;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.operation.union.UnaryUnionOp;

public class RasterUtils {

    public static SimpleFeatureCollection classifyAndPolygonize(
            GridCoverage2D coverage,
            ClassificationMethod method,
            int numClasses,
            Double noData,
            Integer band,
            boolean dissolve,
            ProgressListener listener,
            String name
    ) throws Exception {
        if (coverage == null) throw new IllegalArgumentException("coverage is null");
        // A null band means band 0 for polygon extraction, while the classification call below
        // still receives the original band argument.
        int b = (band != null) ? band : 0;

        // 1) Stats + classes
        List<Range> ranges = ClassificationUtils.getCoverageClassification(
                coverage, null, band, numClasses, method, noData, listener);

        // 2) PolygonExtractionProcess
        PolygonExtractionProcess pep = new PolygonExtractionProcess();
        // Passing the computed ranges as classes makes extraction group pixels by range, and a
        // given no-data value is passed as a one-element list of no-data values.
        SimpleFeatureCollection polyFC = pep.execute(
                coverage,
                b,
                /* polygonize */ true,
                null,                          // mask
                (noData != null) ? Collections.singletonList(noData) : null, // no-data values
                ranges,                        // classes
                listener
        );

        // 3) Class-based bin to polygons
        GeometryFactory gf = new GeometryFactory();
        DefaultFeatureCollection out = new DefaultFeatureCollection();

        // feature type dibuat sekali
        SimpleFeatureTypeBuilder tb = new SimpleFeatureTypeBuilder();
        tb.setName(name);
        tb.setCRS(coverage.getCoordinateReferenceSystem2D());
        // The geometry column is always MultiPolygon, so single-polygon and multi-part classes
        // share one type, which is why merged results are normalised below.
        tb.add("geometry", MultiPolygon.class);
        tb.add("class_id", Integer.class);
        tb.add("class_min", Double.class);
        tb.add("class_max", Double.class);
        SimpleFeatureBuilder fb = new SimpleFeatureBuilder(tb.buildFeatureType());

        // bucket per class id (1..N)
        Map<Integer, List<Polygon>> byClass = new HashMap<>();

        // satu pass iterate, kelompokkan langsung
        try (SimpleFeatureIterator it = polyFC.features()) {
            while (it.hasNext()) {
                SimpleFeature f = it.next();
                // PolygonizeProcess biasanya taruh kelas di atribut "value"
                Object val = f.getAttribute("value"); // double / int
                if (val == null) continue;
                // The class number may arrive as a double, so it is truncated; for example, 2.0
                // becomes class 2.
                int cid = ((Number) val).intValue();
                if (cid <= 0) continue; // 0 bisa jadi background / no-data

                Geometry g = (Geometry) f.getDefaultGeometry();
                if (g == null || g.isEmpty()) continue;

                if (g instanceof Polygon p) {
                    byClass.computeIfAbsent(cid, k -> new ArrayList<>()).add(p);
                } else if (g instanceof MultiPolygon mp) {
                    for (int i = 0; i < mp.getNumGeometries(); i++) {
                        byClass.computeIfAbsent(cid, k -> new ArrayList<>())
                                .add((Polygon) mp.getGeometryN(i));
                    }
                }
            }
        }

        // bangun output 1 feature per class, dengan opsi dissolve
        for (int i = 0; i < ranges.size(); i++) {
            // Class numbers are 1-based while ranges is 0-based: with three ranges, i = 1 reads
            // bucket 2 and labels it with ranges.get(1), and buckets numbered outside
            // 1..ranges.size() are never read.
            List<Polygon> polys = byClass.getOrDefault(i + 1, Collections.emptyList());
            if (polys.isEmpty()) continue;

            // Dissolving merges a class's adjacent or overlapping polygons and may yield a
            // Polygon, MultiPolygon or GeometryCollection; without it the polygons are only
            // collected unchanged.
            Geometry merged = dissolve ? UnaryUnionOp.union(polys)
                    : gf.createGeometryCollection(polys.toArray(new Geometry[0]));

            // Pastikan tipe MultiPolygon: Polygon / GeometryCollection dibongkar jadi daftar polygon
            if (!(merged instanceof MultiPolygon)) {
                List<Polygon> polysList = new ArrayList<>();
                if (merged instanceof Polygon p) {
                    polysList.add(p);
                } else if (merged instanceof GeometryCollection gc) {
                    for (int j = 0; j < gc.getNumGeometries(); j++) {
                        Geometry g = gc.getGeometryN(j);
                        if (g instanceof Polygon poly) polysList.add(poly);
                        else if (g instanceof MultiPolygon mp) {
                            for (int k = 0; k < mp.getNumGeometries(); k++) {
                                polysList.add((Polygon) mp.getGeometryN(k));
                            }
                        }
                    }
                }
                // If no polygon members were found, the class still gets a feature, with an empty
                // MultiPolygon.
                merged = gf.createMultiPolygon(polysList.toArray(new Polygon[0]));
            }

            // All four attributes are set on each pass, so no value from the previous class
            // carries into this feature.
            fb.set("geometry", merged);
            fb.set("class_id", i + 1);
            fb.set("class_min", ranges.get(i).getMin());
            fb.set("class_max", ranges.get(i).getMax());

            // Feature IDs are random, so they differ between calls on the same input.
            out.add(fb.buildFeature(UUID.randomUUID().toString()));
        }

        return out;
    }
}
