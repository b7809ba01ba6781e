/*
 * Stands in for UnionProcess of GeoTools' spatial-statistics add-on, which Maven Central does not
 * serve.
 */
package org.geotools.process.spatialstatistics;

import java.util.List;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.api.feature.type.GeometryDescriptor;
import org.geotools.api.util.ProgressListener;
import org.geotools.data.DataUtilities;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.util.PolygonExtracter;

/**
 * Overlays two polygon layers, keeping the areas of both.
 */
public class UnionProcess {

    /**
     * Returns the overlay union: for every overlapping pair, their intersection with the
     * attributes of both; for each feature of either layer, the part that no feature of the other
     * layer covers, with the other layer's attributes null. Attributes: the geometry (MultiPolygon,
     * named as the input's, in the input's CRS), the input layer's non-geometry attributes, then
     * the overlay layer's. Pieces that are not polygonal are dropped. The attribute names of the
     * two layers must not clash.
     */
    public static SimpleFeatureCollection process(SimpleFeatureCollection inputFeatures, SimpleFeatureCollection overlayFeatures, ProgressListener monitor) {
        SimpleFeatureType inputType = inputFeatures.getSchema();
        SimpleFeatureTypeBuilder typeBuilder = new SimpleFeatureTypeBuilder();
        typeBuilder.setName(inputType.getName());
        typeBuilder.setCRS(inputType.getCoordinateReferenceSystem());
        typeBuilder.add(inputType.getGeometryDescriptor().getLocalName(), MultiPolygon.class);
        typeBuilder.addAll(nonGeometryAttributes(inputType));
        typeBuilder.addAll(nonGeometryAttributes(overlayFeatures.getSchema()));
        SimpleFeatureBuilder builder = new SimpleFeatureBuilder(typeBuilder.buildFeatureType());

        List<SimpleFeature> inputs = DataUtilities.list(inputFeatures);
        List<SimpleFeature> overlays = DataUtilities.list(overlayFeatures);
        ListFeatureCollection result = new ListFeatureCollection(builder.getFeatureType());
        for (SimpleFeature input : inputs) {
            for (SimpleFeature overlay : overlays) {
                if (geometry(input).intersects(geometry(overlay))) {
                    addPiece(builder, result, geometry(input).intersection(geometry(overlay)), input, overlay);
                }
            }
        }
        for (SimpleFeature input : inputs) {
            addPiece(builder, result, uncovered(geometry(input), overlays), input, null);
        }
        for (SimpleFeature overlay : overlays) {
            addPiece(builder, result, uncovered(geometry(overlay), inputs), null, overlay);
        }
        return result;
    }

    private static List<AttributeDescriptor> nonGeometryAttributes(SimpleFeatureType type) {
        return type.getAttributeDescriptors().stream()
                .filter(descriptor -> !(descriptor instanceof GeometryDescriptor))
                .toList();
    }

    private static Geometry geometry(SimpleFeature feature) {
        return (Geometry) feature.getDefaultGeometry();
    }

    /** The part of the geometry that none of the other features covers. */
    private static Geometry uncovered(Geometry geometry, List<SimpleFeature> others) {
        for (SimpleFeature other : others) {
            geometry = geometry.difference(geometry(other));
        }
        return geometry;
    }

    /**
     * Adds the polygons of the piece, if any, with the attributes of the input and overlay
     * features; a null feature leaves its layer's attributes null.
     */
    private static void addPiece(SimpleFeatureBuilder builder, ListFeatureCollection result, Geometry piece, SimpleFeature input, SimpleFeature overlay) {
        MultiPolygon polygons = piece.getFactory().createMultiPolygon(
                GeometryFactory.toPolygonArray(PolygonExtracter.getPolygons(piece)));
        if (polygons.isEmpty()) {
            return;
        }
        builder.set(builder.getFeatureType().getGeometryDescriptor().getLocalName(), polygons);
        for (SimpleFeature source : new SimpleFeature[] {input, overlay}) {
            if (source != null) {
                for (AttributeDescriptor descriptor : nonGeometryAttributes(source.getFeatureType())) {
                    builder.set(descriptor.getLocalName(), source.getAttribute(descriptor.getLocalName()));
                }
            }
        }
        result.add(builder.buildFeature(null));
    }
}
