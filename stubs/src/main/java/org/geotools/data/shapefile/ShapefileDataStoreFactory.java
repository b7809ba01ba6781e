/*
 * Stands in for ShapefileDataStoreFactory of GeoTools' gt-shapefile module, which Maven Central
 * does not serve.
 */
package org.geotools.data.shapefile;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import org.geotools.api.data.DataStore;
import org.geotools.api.data.DataStoreFactorySpi;

/**
 * Makes {@link ShapefileDataStore}s for a "url" parameter naming a .shp file. Registered as a
 * service so that {@link org.geotools.api.data.DataStoreFinder} finds it.
 */
public class ShapefileDataStoreFactory implements DataStoreFactorySpi {

    /** The .shp file to open or create. */
    private static final Param URL_PARAM = new Param("url", URL.class, "URL of a .shp file", true);

    /** Accepted and ignored: the store keeps no spatial index. */
    private static final Param INDEX_PARAM = new Param(
            "create spatial index", Boolean.class, "Ignored: no spatial index is written", false, Boolean.TRUE);

    /**
     * Opens an existing shapefile and loads its features.
     *
     * @param params parameters holding the "url" of the .shp file
     * @return the store holding the file's features
     * @throws IOException if the files cannot be read
     */
    @Override
    public DataStore createDataStore(Map<String, ?> params) throws IOException {
        // Unlike GeoTools' factory, no charset parameter is read, since this store always uses
        // UTF-8 for the .dbf.
        ShapefileDataStore store = new ShapefileDataStore((URL) URL_PARAM.lookUp(params));
        store.load();
        return store;
    }

    /**
     * Makes an empty store for a new shapefile; its files are written when the store is disposed
     * after createSchema.
     *
     * @param params parameters holding the "url" of the .shp file
     * @return the new, empty store
     * @throws IOException if the "url" parameter cannot be read
     */
    @Override
    public DataStore createNewDataStore(Map<String, ?> params) throws IOException {
        return new ShapefileDataStore((URL) URL_PARAM.lookUp(params));
    }

    /**
     * Accepts parameters whose "url" names a .shp file.
     *
     * @param params the connection parameters
     * @return whether this factory can make a store for them
     */
    @Override
    public boolean canProcess(Map<String, ?> params) {
        try {
            URL url = (URL) URL_PARAM.lookUp(params);
            return url != null && url.getPath().toLowerCase(Locale.ROOT).endsWith(".shp");
        } catch (IOException e) {
            return false;
        }
    }

    /** @return "Shapefile" */
    @Override
    public String getDisplayName() {
        return "Shapefile";
    }

    /** @return a one-line description of the format */
    @Override
    public String getDescription() {
        return "ESRI(tm) Shapefiles (*.shp)";
    }

    /** @return the "url" and "create spatial index" parameters */
    @Override
    public Param[] getParametersInfo() {
        return new Param[] {URL_PARAM, INDEX_PARAM};
    }

    /** @return always true: the store needs nothing beyond this jar */
    @Override
    public boolean isAvailable() {
        return true;
    }
}
