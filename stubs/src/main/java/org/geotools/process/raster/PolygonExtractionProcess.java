/* SKELETON: to be written */
package org.geotools.process.raster;

import java.util.Collection;
import java.util.List;

import org.geotools.api.util.ProgressListener;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.jaitools.numeric.Range;
import org.locationtech.jts.geom.Geometry;

public class PolygonExtractionProcess {

    public SimpleFeatureCollection execute(GridCoverage2D coverage, Integer band, Boolean insideEdges, Geometry roi,
            Collection<Number> noDataValues, List<Range> classificationRanges, ProgressListener progressListener) { throw new UnsupportedOperationException("not written yet"); }
}
