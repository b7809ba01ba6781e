/* SKELETON: to be written */
package org.geotools.xsd;

public abstract class Configuration {
}
