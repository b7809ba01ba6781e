/*
 * Stands in for ShapefileDataStore of GeoTools' gt-shapefile module, which Maven Central does not
 * serve.
 */
package org.geotools.data.shapefile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFReader;
import com.linuxense.javadbf.DBFWriter;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.data.memory.MemoryDataStore;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.referencing.CRS;
import org.geotools.util.URLs;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateArrays;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * A shapefile held in memory. A store opened on an existing file loads its .shp, .dbf and .prj
 * when opened; a store whose schema was created writes .shp, .shx, .dbf and .prj when disposed.
 * The file holds one feature type, named after the file's base name, whose geometry attribute is
 * read back as "the_geom".
 */
public class ShapefileDataStore extends MemoryDataStore {

    /** Shape type codes of the ESRI shapefile format. */
    private static final int NULL = 0;
    private static final int POINT = 1;
    private static final int ARC = 3;
    private static final int POLYGON = 5;
    private static final int MULTIPOINT = 8;

    private static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory();

    /** Path of the .shp file without its extension, shared by the sibling files. */
    private final String basePath;

    /** Set by createSchema: only such a store writes its files on dispose. */
    private boolean created;

    /**
     * Makes an empty store for the given .shp file; nothing is read or written yet.
     *
     * @param url file URL of the .shp file
     */
    ShapefileDataStore(URL url) {
        String path = URLs.urlToFile(url).getPath();
        basePath = path.substring(0, path.length() - ".shp".length());
    }

    /**
     * Creates the file's feature type, renamed after the file's base name; the files are written
     * when the store is disposed.
     *
     * @param featureType the type of the features that will be added
     * @throws IOException if the type cannot be registered
     */
    @Override
    public void createSchema(SimpleFeatureType featureType) throws IOException {
        // Unlike GeoTools, which writes the empty files as soon as createSchema runs, this stub
        // writes nothing until dispose, so a store that is never disposed leaves no files.
        SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
        builder.init(featureType);
        builder.setName(typeName());
        super.createSchema(builder.buildFeatureType());
        created = true;
    }

    /**
     * Writes the files if the schema was created through this store, then releases the store.
     * Collections already obtained from it keep their features.
     *
     * @throws UncheckedIOException if the files cannot be written
     */
    @Override
    public void dispose() {
        if (created) {
            try {
                write();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        super.dispose();
    }

    private String typeName() {
        return new File(basePath).getName();
    }

    private File sibling(String extension) {
        return new File(basePath + extension);
    }

    // ---------------------------------------------------------------- reading

    /** Loads the features of the existing file, in record order. */
    void load() throws IOException {
        // The whole .shp is read into memory when the store is opened, and the .shx is not read,
        // whereas GeoTools reads records from the file as they are asked for.
        ByteBuffer shp = ByteBuffer.wrap(Files.readAllBytes(sibling(".shp").toPath()));
        int shapeType = shp.order(ByteOrder.LITTLE_ENDIAN).getInt(32);
        List<Geometry> geometries = new ArrayList<>();
        shp.position(100);
        while (shp.remaining() >= 8) {
            // Record header, big-endian: record number, then content length in 16-bit words.
            shp.order(ByteOrder.BIG_ENDIAN).getInt();
            int end = shp.getInt() * 2 + shp.position();
            geometries.add(readShape(shp.order(ByteOrder.LITTLE_ENDIAN)));
            shp.position(end);
        }

        SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
        builder.setName(typeName());
        builder.setCRS(readCrs());
        builder.add("the_geom", binding(shapeType));
        List<Object[]> rows = new ArrayList<>();
        // The .dbf is read and written as UTF-8 here, while GeoTools defaults to ISO-8859-1 unless
        // a charset is given, so non-ASCII text can differ between the two.
        try (InputStream in = new FileInputStream(sibling(".dbf"));
             DBFReader dbf = new DBFReader(in, StandardCharsets.UTF_8)) {
            for (int i = 0; i < dbf.getFieldCount(); i++) {
                builder.add(dbf.getField(i).getName(), binding(dbf.getField(i)));
            }
            for (Object[] row = dbf.nextRecord(); row != null; row = dbf.nextRecord()) {
                rows.add(row);
            }
        }
        SimpleFeatureType type = builder.buildFeatureType();
        super.createSchema(type);
        for (int i = 0; i < geometries.size(); i++) {
            Object[] values = new Object[type.getAttributeCount()];
            values[0] = geometries.get(i);
            System.arraycopy(rows.get(i), 0, values, 1, values.length - 1);
            // The builder converts the dbf values (BigDecimal for numbers) to the column bindings.
            addFeature(SimpleFeatureBuilder.build(type, values, typeName() + "." + (i + 1)));
        }
    }

    private CoordinateReferenceSystem readCrs() throws IOException {
        File prj = sibling(".prj");
        if (!prj.exists()) {
            return null;
        }
        try {
            return CRS.parseWKT(Files.readString(prj.toPath()));
        } catch (FactoryException e) {
            throw new IOException("Cannot parse " + prj, e);
        }
    }

    private static Class<?> binding(int shapeType) {
        return switch (shapeType) {
            case POINT -> Point.class;
            case MULTIPOINT -> MultiPoint.class;
            case ARC -> MultiLineString.class;
            case POLYGON -> MultiPolygon.class;
            default -> Geometry.class;
        };
    }

    private static Class<?> binding(DBFField field) {
        return switch (field.getType()) {
            case NUMERIC -> field.getDecimalCount() > 0 ? Double.class
                    : field.getLength() > 11 ? Long.class : Integer.class;
            case FLOATING_POINT -> Float.class;
            case LOGICAL -> Boolean.class;
            case DATE -> Date.class;
            default -> String.class;
        };
    }

    /** Reads one record's content, positioned after the record header. */
    private static Geometry readShape(ByteBuffer in) {
        // Only the 2D null, point, multipoint, arc and polygon records are read here; GeoTools
        // also reads their Z and M kinds.
        int type = in.getInt();
        if (type == NULL) {
            return null;
        }
        if (type == POINT) {
            return GEOMETRY_FACTORY.createPoint(new Coordinate(in.getDouble(), in.getDouble()));
        }
        in.position(in.position() + 32); // bounding box
        if (type == MULTIPOINT) {
            return GEOMETRY_FACTORY.createMultiPointFromCoords(readCoordinates(in, in.getInt()));
        }
        int[] starts = new int[in.getInt()];
        int count = in.getInt();
        for (int i = 0; i < starts.length; i++) {
            starts[i] = in.getInt();
        }
        Coordinate[] all = readCoordinates(in, count);
        List<Coordinate[]> parts = new ArrayList<>();
        for (int i = 0; i < starts.length; i++) {
            parts.add(Arrays.copyOfRange(all, starts[i], i + 1 < starts.length ? starts[i + 1] : count));
        }
        if (type == ARC) {
            return GEOMETRY_FACTORY.createMultiLineString(
                    parts.stream().map(GEOMETRY_FACTORY::createLineString).toArray(LineString[]::new));
        }
        return assemblePolygons(parts);
    }

    private static Coordinate[] readCoordinates(ByteBuffer in, int count) {
        Coordinate[] coordinates = new Coordinate[count];
        for (int i = 0; i < count; i++) {
            coordinates[i] = new Coordinate(in.getDouble(), in.getDouble());
        }
        return coordinates;
    }

    /**
     * Clockwise rings are shells; a counter-clockwise ring is a hole of the smallest shell that
     * covers it, or a shell of its own when none does.
     */
    private static MultiPolygon assemblePolygons(List<Coordinate[]> rings) {
        List<LinearRing> shells = new ArrayList<>();
        List<LinearRing> holes = new ArrayList<>();
        for (Coordinate[] ring : rings) {
            (Orientation.isCCW(ring) ? holes : shells).add(GEOMETRY_FACTORY.createLinearRing(ring));
        }
        List<List<LinearRing>> holesOfShell = new ArrayList<>();
        shells.forEach(shell -> holesOfShell.add(new ArrayList<>()));
        for (LinearRing hole : holes) {
            Polygon holeArea = GEOMETRY_FACTORY.createPolygon(hole);
            int best = -1;
            double bestArea = Double.MAX_VALUE;
            for (int i = 0; i < shells.size(); i++) {
                Polygon shellArea = GEOMETRY_FACTORY.createPolygon(shells.get(i));
                if (shellArea.getArea() < bestArea && shellArea.covers(holeArea)) {
                    best = i;
                    bestArea = shellArea.getArea();
                }
            }
            if (best < 0) {
                shells.add(hole);
                holesOfShell.add(new ArrayList<>());
            } else {
                holesOfShell.get(best).add(hole);
            }
        }
        Polygon[] polygons = new Polygon[shells.size()];
        for (int i = 0; i < polygons.length; i++) {
            polygons[i] = GEOMETRY_FACTORY.createPolygon(
                    shells.get(i), holesOfShell.get(i).toArray(new LinearRing[0]));
        }
        return GEOMETRY_FACTORY.createMultiPolygon(polygons);
    }

    // ---------------------------------------------------------------- writing

    /** Writes the store's features, in the order they were added, to the sibling files. */
    private void write() throws IOException {
        SimpleFeatureType type = getSchema(typeName());
        Collection<SimpleFeature> features = entry(typeName()).getMemory().values();
        List<Geometry> geometries = features.stream().map(f -> (Geometry) f.getDefaultGeometry()).toList();
        int shapeType = shapeType(type.getGeometryDescriptor().getType().getBinding());
        if (shapeType == NULL) {
            // A generic geometry binding takes the shape type of the first geometry.
            shapeType = geometries.stream().filter(Objects::nonNull).findFirst()
                    .map(g -> shapeType(g.getClass())).orElse(NULL);
        }
        writeShapes(geometries, shapeType);
        writeDbf(type, features);
        Path prj = sibling(".prj").toPath();
        CoordinateReferenceSystem crs = type.getCoordinateReferenceSystem();
        if (crs == null) {
            Files.deleteIfExists(prj);
        } else {
            Files.writeString(prj, crs.toWKT());
        }
    }

    private static int shapeType(Class<?> binding) {
        if (Point.class.isAssignableFrom(binding)) {
            return POINT;
        }
        if (MultiPoint.class.isAssignableFrom(binding)) {
            return MULTIPOINT;
        }
        if (LineString.class.isAssignableFrom(binding) || MultiLineString.class.isAssignableFrom(binding)) {
            return ARC;
        }
        if (Polygon.class.isAssignableFrom(binding) || MultiPolygon.class.isAssignableFrom(binding)) {
            return POLYGON;
        }
        return NULL;
    }

    /** Writes the .shp and its .shx index. */
    private void writeShapes(List<Geometry> geometries, int shapeType) throws IOException {
        List<ByteBuffer> records = new ArrayList<>();
        Envelope bounds = new Envelope();
        int length = 100;
        for (Geometry geometry : geometries) {
            ByteBuffer record = shapeRecord(geometry, shapeType);
            records.add(record);
            length += 8 + record.capacity();
            if (geometry != null) {
                bounds.expandToInclude(geometry.getEnvelopeInternal());
            }
        }
        ByteBuffer shp = fileHeader(length, shapeType, bounds);
        ByteBuffer shx = fileHeader(100 + 8 * records.size(), shapeType, bounds);
        for (int i = 0; i < records.size(); i++) {
            int words = records.get(i).capacity() / 2;
            shx.putInt(shp.position() / 2).putInt(words);
            shp.putInt(i + 1).putInt(words).put(records.get(i).array());
        }
        Files.write(sibling(".shp").toPath(), shp.array());
        Files.write(sibling(".shx").toPath(), shx.array());
    }

    /** The 100-byte header shared by .shp and .shx, left big-endian at position 100. */
    private static ByteBuffer fileHeader(int length, int shapeType, Envelope bounds) {
        ByteBuffer out = ByteBuffer.allocate(length);
        // File code, five unused integers and the file length in 16-bit words, big-endian.
        out.putInt(9994).position(24);
        out.putInt(length / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(shapeType);
        putBox(out, bounds);
        return out.position(100).order(ByteOrder.BIG_ENDIAN); // Z and M ranges stay zero
    }

    private static void putBox(ByteBuffer out, Envelope box) {
        if (box.isNull()) {
            out.putDouble(0).putDouble(0).putDouble(0).putDouble(0);
        } else {
            out.putDouble(box.getMinX()).putDouble(box.getMinY()).putDouble(box.getMaxX()).putDouble(box.getMaxY());
        }
    }

    /** One record's content, little-endian; a missing or empty geometry is a null shape. */
    private static ByteBuffer shapeRecord(Geometry geometry, int shapeType) {
        if (geometry == null || geometry.isEmpty()) {
            return littleEndian(4).putInt(NULL);
        }
        if (shapeType == POINT) {
            Coordinate c = geometry.getCoordinate();
            return littleEndian(20).putInt(POINT).putDouble(c.x).putDouble(c.y);
        }
        List<Coordinate[]> parts = parts(geometry);
        int count = parts.stream().mapToInt(part -> part.length).sum();
        boolean multiPoint = shapeType == MULTIPOINT;
        ByteBuffer out = littleEndian(40 + (multiPoint ? 0 : 4 + 4 * parts.size()) + 16 * count);
        out.putInt(shapeType);
        putBox(out, geometry.getEnvelopeInternal());
        if (!multiPoint) {
            out.putInt(parts.size());
        }
        out.putInt(count);
        int start = 0;
        for (Coordinate[] part : parts) {
            if (!multiPoint) {
                out.putInt(start);
            }
            start += part.length;
        }
        for (Coordinate[] part : parts) {
            for (Coordinate c : part) {
                out.putDouble(c.x).putDouble(c.y);
            }
        }
        return out;
    }

    private static ByteBuffer littleEndian(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The point sequences of a geometry: polygon shells clockwise, holes counter-clockwise. */
    private static List<Coordinate[]> parts(Geometry geometry) {
        List<Coordinate[]> parts = new ArrayList<>();
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            Geometry part = geometry.getGeometryN(i);
            if (part instanceof Polygon polygon) {
                parts.add(oriented(polygon.getExteriorRing(), false));
                for (int h = 0; h < polygon.getNumInteriorRing(); h++) {
                    parts.add(oriented(polygon.getInteriorRingN(h), true));
                }
            } else {
                parts.add(part.getCoordinates());
            }
        }
        return parts;
    }

    private static Coordinate[] oriented(LinearRing ring, boolean counterClockwise) {
        // A copy, since the ring may hand out its own array.
        Coordinate[] coordinates = ring.getCoordinates().clone();
        if (Orientation.isCCW(coordinates) != counterClockwise) {
            CoordinateArrays.reverse(coordinates);
        }
        return coordinates;
    }

    /** Writes the attributes other than the geometry; names are cut to the format's 10 characters. */
    private void writeDbf(SimpleFeatureType type, Collection<SimpleFeature> features) throws IOException {
        List<AttributeDescriptor> columns = type.getAttributeDescriptors().stream()
                .filter(d -> d != type.getGeometryDescriptor()).toList();
        // A dbf needs at least one field, so a geometry-only type gets a record number column.
        DBFField[] fields = columns.isEmpty()
                ? new DBFField[] {new DBFField("id", DBFDataType.NUMERIC, 11, 0)}
                : columns.stream().map(d -> dbfField(d, features)).toArray(DBFField[]::new);
        try (OutputStream out = new FileOutputStream(sibling(".dbf"));
             DBFWriter dbf = new DBFWriter(out, StandardCharsets.UTF_8)) {
            dbf.setFields(fields);
            int id = 0;
            for (SimpleFeature feature : features) {
                Object[] row = columns.isEmpty() ? new Object[] {++id} : new Object[fields.length];
                for (int i = 0; i < columns.size(); i++) {
                    Object value = feature.getAttribute(columns.get(i).getName());
                    row[i] = fields[i].getType() == DBFDataType.CHARACTER && value != null ? value.toString() : value;
                }
                dbf.addRecord(row);
            }
        }
    }

    private static DBFField dbfField(AttributeDescriptor descriptor, Collection<SimpleFeature> features) {
        String name = descriptor.getLocalName();
        name = name.length() > 10 ? name.substring(0, 10) : name;
        Class<?> binding = descriptor.getType().getBinding();
        if (binding == Integer.class) {
            return new DBFField(name, DBFDataType.NUMERIC, 11, 0);
        }
        if (binding == Long.class) {
            return new DBFField(name, DBFDataType.NUMERIC, 20, 0);
        }
        if (binding == Double.class) {
            return new DBFField(name, DBFDataType.NUMERIC, 32, 15);
        }
        if (binding == Float.class) {
            return new DBFField(name, DBFDataType.FLOATING_POINT, 20, 7);
        }
        if (binding == Boolean.class) {
            return new DBFField(name, DBFDataType.LOGICAL);
        }
        if (Date.class.isAssignableFrom(binding)) {
            return new DBFField(name, DBFDataType.DATE);
        }
        // Any other binding is written as text, as wide as its longest value in bytes.
        int width = features.stream().map(f -> f.getAttribute(descriptor.getName())).filter(Objects::nonNull)
                .mapToInt(v -> v.toString().getBytes(StandardCharsets.UTF_8).length).max().orElse(1);
        return new DBFField(name, DBFDataType.CHARACTER, Math.min(Math.max(width, 1), 254));
    }
}
