/*
 * Stands in for org.geotools.xsd.Configuration of GeoTools' gt-xsd-core module, which Maven
 * Central does not serve.
 */
package org.geotools.xsd;

/**
 * The kind of XML document that a {@link Parser} is made for.
 */
public abstract class Configuration {
}
