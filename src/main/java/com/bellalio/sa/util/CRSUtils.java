package com.bellalio.sa.util;

import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.api.referencing.operation.MathTransform;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.referencing.CRS;

/**
 * Utility class for geometry reprojection using GeoTools.
 */
public class CRSUtils {

    public static final String OGC_URN = "urn:ogc:def:crs:EPSG::";
    public static final CoordinateReferenceSystem WGS84;

    static {
        try {
            // The second argument forces longitude/latitude axis order, so X is longitude and Y is
            // latitude for this CRS. GeoTools ignores it for OGC_URN codes, hence the plain code.
            WGS84 = CRS.decode("EPSG:4326", true);
        } catch (Exception e) {
            // Failure to decode here makes the whole class unusable, so it is surfaced as a class
            // initialization error.
            throw new ExceptionInInitializerError("Failed to initialize WGS84 CRS: " + e.getMessage());
        }
    }

    /**
     * Static-only class; the constructor throws even when reached through reflection.
     */
    private CRSUtils() {
        throw new AssertionError("Cannot instantiate utility class");
    }

    /**
     * Creates a MathTransform to reproject geometries from the source CRS (of sourceFeatures)
     * to the target CRS (of targetFeatures). If the source and target CRS are equal,
     * returns null to signal No reprojection is needed.
     *
     * @param sourceFeatures input features whose CRS is source
     * @param targetFeatures Output features whose CRS is target
     * @return MathTransform object for reprojection, or null if no reprojection is necessary.
     */
    public static MathTransform createTransform(SimpleFeatureCollection sourceFeatures,
                                                 SimpleFeatureCollection targetFeatures)
            throws FactoryException {

        CoordinateReferenceSystem sourceCRS = sourceFeatures.getSchema().getCoordinateReferenceSystem();
        CoordinateReferenceSystem targetCRS = targetFeatures.getSchema().getCoordinateReferenceSystem();
        // Metadata such as names and identifiers is ignored, so two definitions of the same
        // projection compare as equal.
        boolean crsDifferent = !CRS.equalsIgnoreMetadata(sourceCRS, targetCRS);

        if (!crsDifferent) {
            // Callers must treat null as "use geometries unchanged" and not as an error.
            return null;
        }

        // Lenient mode still returns a transform when datum shift information is missing, at some
        // cost in accuracy.
        return CRS.findMathTransform(sourceCRS, targetCRS, true);
    }

    /**
     * Creates a MathTransform that reprojects geometries from the source CRS to the target CRS.
     * If the source and target CRS are equivalent (ignoring metadata), returns {@code null}
     * to indicate that no reprojection is required.
     *
     * @param sourceCRS the coordinate reference system of the input geometry
     * @param targetCRS the coordinate reference system to reproject the geometry into
     * @return a {@link MathTransform} for reprojection, or {@code null} if no transformation is needed
     * @throws FactoryException if the transformation cannot be created
     */
    public static MathTransform createTransform(CoordinateReferenceSystem sourceCRS,
                                                CoordinateReferenceSystem targetCRS)
            throws FactoryException {

        // Same rule as the collection overload: CRSs that differ only in metadata need no
        // transform.
        boolean crsDifferent = !CRS.equalsIgnoreMetadata(sourceCRS, targetCRS);
        if (!crsDifferent) {
            return null;
        }

        return CRS.findMathTransform(sourceCRS, targetCRS, true);
    }
}
