/* SKELETON: to be written */
package org.geotools.filter.v1_1;

import org.geotools.xsd.Configuration;

public class OGCConfiguration extends Configuration {
}
