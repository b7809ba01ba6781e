package com.bellalio.sa.model;

import org.geotools.api.feature.simple.SimpleFeature;

/** Represents a feature together with its computed weight. */
public record WeightedFeature(SimpleFeature feature, double weight) { }
