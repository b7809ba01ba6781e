/* SKELETON: to be written */
package org.geotools.data.shapefile;

import org.geotools.data.memory.MemoryDataStore;

public class ShapefileDataStore extends MemoryDataStore {
}
