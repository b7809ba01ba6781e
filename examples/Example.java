/*
 * Builds two named points and a square in EPSG:3857, buffers the points by 100 with
 * BufferProcessor, clips those buffers to the square with ClipProcessor and prints the clipped
 * features as GeoJSON. Each processor takes the previous step's collection as its input, so the
 * buffers must exist before the clip runs.
 */
import com.bellalio.sa.analysis.impl.BufferProcessor;
import com.bellalio.sa.analysis.impl.ClipProcessor;
import com.bellalio.sa.io.GeoJSONWriter;
import com.bellalio.sa.option.buffer.BufferOption;
import com.bellalio.sa.option.clip.ClipOption;
import com.bellalio.sa.util.TestUtils;

import java.util.List;
import java.util.Map;

import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.referencing.CRS;
import org.locationtech.jts.io.WKTReader;

/**
 * Buffers two points by 100 m, clips the buffers with a square and prints the result as GeoJSON.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        CoordinateReferenceSystem crs = CRS.decode("EPSG:3857");
        WKTReader wkt = new WKTReader();

        SimpleFeatureCollection points = TestUtils.createFeatureCollection("points", "geom", List.of(
                Map.of("geom", wkt.read("POINT (0 0)"), "name", "a"),
                Map.of("geom", wkt.read("POINT (150 0)"), "name", "b")), crs);
        SimpleFeatureCollection square = TestUtils.createFeatureCollection("square", "geom",
                Map.of("geom", wkt.read("POLYGON ((0 -200, 200 -200, 200 200, 0 200, 0 -200))")), crs);

        SimpleFeatureCollection buffers = new BufferProcessor().run(points, new BufferOption(100));
        SimpleFeatureCollection clipped = new ClipProcessor().run(buffers, square, ClipOption.defaultOptions());

        System.out.println(GeoJSONWriter.toFeatureCollectionJSON(clipped));
    }
}
