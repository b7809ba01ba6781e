/* SKELETON: to be written */
package org.geotools.data.shapefile;

import java.io.IOException;
import java.util.Map;

import org.geotools.api.data.DataStore;
import org.geotools.api.data.DataStoreFactorySpi;

public class ShapefileDataStoreFactory implements DataStoreFactorySpi {
    @Override public DataStore createDataStore(Map<String, ?> params) throws IOException { throw new UnsupportedOperationException("not written yet"); }
    @Override public DataStore createNewDataStore(Map<String, ?> params) throws IOException { throw new UnsupportedOperationException("not written yet"); }
    @Override public String getDisplayName() { return "Shapefile"; }
    @Override public String getDescription() { return "ESRI(tm) Shapefiles (*.shp)"; }
    @Override public Param[] getParametersInfo() { return new Param[0]; }
    @Override public boolean isAvailable() { return true; }
}
