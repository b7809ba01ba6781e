/* SKELETON: to be written */
package org.geotools.process.spatialstatistics;

import org.geotools.api.util.ProgressListener;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.process.spatialstatistics.enumeration.KernelType;

public class KernelDensityProcess {
    public static GridCoverage2D process(SimpleFeatureCollection inputFeatures, KernelType kernelType, String populationField, Double searchRadius, Double cellSize, ReferencedEnvelope extent, ProgressListener monitor) { throw new UnsupportedOperationException("not written yet"); }
}
