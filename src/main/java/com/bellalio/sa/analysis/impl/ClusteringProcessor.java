package com.bellalio.sa.analysis.impl;

import com.bellalio.sa.AnalysisException;
import com.bellalio.sa.analysis.SingleInputProcessor;
import com.bellalio.sa.option.ClusteringOption;
import com.bellalio.sa.util.GeometryUtils;

import javax.validation.constraints.NotNull;

import org.geotools.api.util.ProgressListener;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.util.DefaultProgressListener;
import org.geotools.process.spatialstatistics.KMeansClusteringProcess;

/**
 * Implementation of the Clustering spatial analysis operation using K-Means.
 * This class segments a collection of features into a predefined number of clusters
 * based on a specified attribute field.
 * <p>
 * <b>Method</b>: Executes the K-Means Clustering process.
 * </p>
 * @see KMeansClusteringProcess
 */
public class ClusteringProcessor implements SingleInputProcessor<ClusteringOption> {

    /**
     * Executes the K-Means Clustering spatial analysis operation.
     * @param input The primary input feature collection.
     * @param options Configuration options containing the target field, cluster count and circle output flag.
     * @return A SimpleFeatureCollection containing the clustered result.
     * @throws AnalysisException if an error occurs during geometry validation or the spatial statistics process.
     */
    @Override
    public SimpleFeatureCollection run(@NotNull SimpleFeatureCollection input, @NotNull ClusteringOption options) throws AnalysisException {
        // Every failure, including an unsupported geometry type, is rewrapped with the cause's
        // message.
        try {
            // Se rechazan las colecciones de geometrías.
            GeometryUtils.validateNotGeometryCollection(input);
            ProgressListener progressListener = new DefaultProgressListener();

            // The input is passed on unchanged. Field existence and the cluster count are left to
            // KMeansClusteringProcess to check.
            return KMeansClusteringProcess.process(
                    input,
                    options.targetField(),
                    options.numberOfClusters(),
                    options.asCircle(),
                    progressListener
            );
        } catch (Exception e) {
            throw new AnalysisException(e.getMessage(), e);
        }
    }

}
