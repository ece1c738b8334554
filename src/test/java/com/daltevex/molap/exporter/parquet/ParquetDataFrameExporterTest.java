/*
 * Round-trips small data frames through ParquetDataFrameExporter.exportParquet, either to a File
 * or to an OutputStream, and reads the result back with parquet-hadoop's example Group reader and
 * the file footer. PLAIN covers an int column, a long column, a string-like column and a null
 * value. When no codec is given, the tests expect ZSTD. The geometry test checks that the WKB
 * bytes decode to equal JTS geometries and that a "geo" key-value entry names exactly the geometry
 * columns.
 */
package com.daltevex.molap.exporter.parquet;

import static org.apache.parquet.hadoop.metadata.CompressionCodecName.*;
import static org.junit.Assert.*;

import com.daltevex.molap.dataframe.DataFrame;
import java.io.*;
import java.util.*;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.hadoop.*;
import org.apache.parquet.hadoop.example.GroupReadSupport;
import org.apache.parquet.hadoop.metadata.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.*;
import org.locationtech.jts.io.*;

public class ParquetDataFrameExporterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The frame always has column keys 0 to 2, so names and classes need three entries each. Every
     * row is an Object[] indexed by the column key.
     */
    private static DataFrame<Object[], Integer, Object> frame(String[] names, Class<?>[] classes, Object[]... rows) {
        return new DataFrame<>() {
            public List<Integer> columns() { return List.of(0, 1, 2); }
            public List<Object[]> rows() { return List.of(rows); }
            public Class<?> getColumnClass(Integer column) { return classes[column]; }
            public String getColumnName(Integer column) { return names[column]; }
            public Object getValue(Object[] row, Integer column) { return row[column]; }
        };
    }

    /**
     * StringBuilder is not in the writer's type map, so name becomes a STRING field written
     * through toString. In the second row, the null name leaves that field unset.
     */
    private static final DataFrame<Object[], Integer, Object> PLAIN = frame(new String[] {"id", "size", "name"},
            new Class<?>[] {Integer.class, Long.class, StringBuilder.class},
            new Object[] {1, 2L, new StringBuilder("Ada")}, new Object[] {3, 4L, null});

    private static List<Group> read(File file) throws Exception {
        List<Group> rows = new ArrayList<>();
        try (ParquetReader<Group> reader = ParquetReader.builder(new GroupReadSupport(), new Path(file.toString())).build()) {
            // reader.read returns null after the last record, which ends the loop.
            for (Group row; (row = reader.read()) != null; ) rows.add(row);
        }
        return rows;
    }

    private static ParquetMetadata footer(File file) throws Exception {
        return ParquetFileReader.readFooter(new Configuration(), new Path(file.toString()));
    }

    private static void assertPlain(File file, CompressionCodecName codec) throws Exception {
        // Group.toString prints only the fields that are set, so the second row has no name line.
        assertEquals("[id: 1\nsize: 2\nname: Ada\n, id: 3\nsize: 4\n]", read(file).toString());
        ParquetMetadata footer = footer(file);
        // Only the first column chunk of the first row group is checked, and the assertion assumes
        // every chunk uses that same codec.
        assertEquals(codec, footer.getBlocks().get(0).getColumns().get(0).getCodec());
        // Joins the schema text to the key set of the key-value metadata. The trailing [] means a
        // frame with no geometry columns adds no metadata keys.
        assertEquals("message dataframe {\n  optional int32 id;\n  optional int64 size;\n  optional binary name (STRING);\n}\n[]",
                footer.getFileMetaData().getSchema() + "" + footer.getFileMetaData().getKeyValueMetaData().keySet());
    }

    @Test
    public void exportsToFileAndReplacesIt() throws Exception {
        File file = folder.newFile();
        // folder.newFile has already created the file, so this test checks that exporting replaces
        // an existing file.
        ParquetDataFrameExporter.exportParquet(PLAIN, file);
        assertPlain(file, ZSTD);
    }

    @Test
    public void exportsToStream() throws Exception {
        File file = folder.newFile();
        ParquetDataFrameExporter.exportParquet(PLAIN, new FileOutputStream(file));
        assertPlain(file, ZSTD);
    }

    @Test
    public void exportsWithChosenCodec() throws Exception {
        File file = folder.newFile(), streamed = folder.newFile();
        ParquetDataFrameExporter.exportParquet(PLAIN, file, GZIP);
        ParquetDataFrameExporter.exportParquet(PLAIN, new FileOutputStream(streamed), SNAPPY);
        assertPlain(file, GZIP);
        assertPlain(streamed, SNAPPY);
    }

    @Test
    public void exportsGeometryAsWkbWithGeoMetadata() throws Exception {
        Geometry point = new WKTReader().read("POINT (4 50)"), triangle = new WKTReader().read("POLYGON ((0 0, 1 0, 1 1, 0 0))");
        File file = folder.newFile();
        // Column 2 has a null name, so both its field and its geo entry use the key "2". The name
        // column is a plain String column and must not appear in geo.
        ParquetDataFrameExporter.exportParquet(frame(new String[] {"name", "location", null},
                new Class<?>[] {String.class, Point.class, Polygon.class}, new Object[] {"Ada", point, triangle}), file);
        Group row = read(file).get(0);
        assertEquals(point, new WKBReader().read(row.getBinary("location", 0).getBytes()));
        assertEquals(triangle, new WKBReader().read(row.getBinary("2", 0).getBytes()));
        String geo = footer(file).getFileMetaData().getKeyValueMetaData().get("geo");
        // The geo JSON must make location the primary column, give entries for both location and
        // "2", leave out name, and contain an empty types list.
        assertTrue(geo, geo.contains("\"primary_column\": \"location\"") && geo.contains("\"2\": {")
                && geo.contains("\"location\": {") && !geo.contains("\"name\"") && geo.contains("types\": []"));
    }
}
