/*
 * Stands in for org.geotools.filter.v1_1.OGCConfiguration of GeoTools' gt-xsd-filter module,
 * which Maven Central does not serve.
 */
package org.geotools.filter.v1_1;

import org.geotools.xsd.Configuration;

/**
 * Configuration for OGC filter documents.
 */
public class OGCConfiguration extends Configuration {
}
