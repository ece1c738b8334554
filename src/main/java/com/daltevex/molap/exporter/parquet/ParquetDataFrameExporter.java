package com.daltevex.molap.exporter.parquet;

import com.daltevex.molap.dataframe.DataFrame;
import com.daltevex.molap.exporter.DataFrameExporter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.hadoop.ParquetFileWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.hadoop.util.HadoopOutputFile;
import org.apache.parquet.io.OutputFile;
import org.locationtech.jts.geom.Geometry;

/**
 * Utility class to export a data frame to a Parquet file.
 */
public class ParquetDataFrameExporter extends DataFrameExporter {

    /**
     * Exports a data frame to a Parquet file.
     *
     * @param dataFrame a data frame
     * @param file      the destination file
     * @throws IOException
     */
    public static <R, C, V> void exportParquet(DataFrame<R, C, V> dataFrame, File file) throws IOException {
        // ZSTD is the default codec when none is given.
        exportParquetUsingOutputFile(dataFrame, HadoopOutputFile.fromPath(new Path(file.toString()), new Configuration()), CompressionCodecName.ZSTD);
    }

    /**
     * Exports a data frame to a Parquet file.
     *
     * @param dataFrame a data frame
     * @param stream    the destination stream
     * @throws IOException
     */
    public static <R, C, V> void exportParquet(DataFrame<R, C, V> dataFrame, OutputStream stream) throws IOException {
        // The stream is wrapped as a Parquet OutputFile, so the same export path serves both files
        // and streams.
        exportParquetUsingOutputFile(dataFrame, new ParquetOutputFile(stream), CompressionCodecName.ZSTD);
    }

    /**
     * Exports a data frame to a Parquet file.
     *
     * @param dataFrame            a data frame
     * @param file                 the destination file
     * @param compressionCodecName the compression algorithm for the Parquet file
     * @throws IOException
     */
    public static <R, C, V> void exportParquet(DataFrame<R, C, V> dataFrame, File file, CompressionCodecName compressionCodecName) throws IOException {
        exportParquetUsingOutputFile(dataFrame, HadoopOutputFile.fromPath(new Path(file.toString()), new Configuration()), compressionCodecName);
    }

    /**
     * Exports a data frame to a Parquet file.
     *
     * @param dataFrame            a data frame
     * @param stream               the destination stream
     * @param compressionCodecName the compression algorithm for the Parquet file
     * @throws IOException
     */
    public static <R, C, V> void exportParquet(DataFrame<R, C, V> dataFrame, OutputStream stream, CompressionCodecName compressionCodecName) throws IOException {
        exportParquetUsingOutputFile(dataFrame, new ParquetOutputFile(stream), compressionCodecName);
    }

    private static <R, C, V> void exportParquetUsingOutputFile(DataFrame<R, C, V> dataFrame, OutputFile file,CompressionCodecName compressionCodecName) throws IOException {
        // 64 * 1024 = 65536 bytes, passed to the builder as the page size rather than the
        // row-group size.
        int pageSize = 64 * 1024;

        List<String> geoColumns = new ArrayList<>();
        for (C column : dataFrame.columns()) {
            Class<?> columnClass = dataFrame.getColumnClass(column);

            // Any column whose class is Geometry or a subclass is listed in the GeoParquet
            // metadata.
            if (Geometry.class.isAssignableFrom(columnClass)) {
                String columnName = dataFrame.getColumnName(column);
                // A column without a name falls back to its toString() value in the metadata.
                if (columnName == null) {
                    columnName = column.toString();
                }
                geoColumns.add(columnName.replace("\\", "\\\\").replace("\"", "\\\""));
            }
        }

        // OVERWRITE mode replaces an existing file at the destination instead of failing.
        ParquetWriter.Builder builder = DataFrameParquetWriter.builder(file)
                .withSchema(dataFrame)
                .withCompressionCodec(compressionCodecName)
                .withPageSize(pageSize)
                .withWriteMode(ParquetFileWriter.Mode.OVERWRITE);

        // Add GeoParquet metadata if we have geometry columns
        if (!geoColumns.isEmpty()) {
            String geoMetadataJson = buildGeoParquetMetadata(geoColumns);
            Map<String, String> extraMetadata = new HashMap<>();
            // GeoParquet readers look for the "geo" key in the file's key-value metadata.
            extraMetadata.put("geo", geoMetadataJson);
            builder.withExtraMetaData(extraMetadata);
        }

        ParquetWriter parquetWriter = builder.build();

        try {
            // Rows are written in the frame's row order.
            for (R row : dataFrame.rows()) {
                parquetWriter.write(row);
            }
        } finally {
            // Closing writes the Parquet footer, including the schema and extra metadata, so the
            // output is not a readable Parquet file until this runs.
            parquetWriter.close();
        }
    }

    private static String buildGeoParquetMetadata(List<String> geoColumns) {
        // Every geometry column is declared as WKB with an empty (any) type list, and entries
        // are joined with commas into one JSON object body.
        String columnsJson = geoColumns.stream()
                .map(colName -> String.format(
                        "\"%s\": {\n" +
                                "  \"encoding\": \"WKB\",\n" +
                                "  \"geometry_types\": []\n" +
                                "}",
                        colName))
                .collect(Collectors.joining(",\n"));

        // The primary geometry column is the first geometry column in the frame's column order;
        // the list is never empty here because this method runs only when at least one geometry
        // column was found.
        String primaryColumn = geoColumns.get(0);

        return String.format(
                "{\n" +
                        "  \"version\": \"1.0.0\",\n" +
                        "  \"primary_column\": \"%s\",\n" +
                        "  \"columns\": {\n" +
                        "    %s\n" +
                        "  }\n" +
                        "}",
                primaryColumn, columnsJson);
    }
}
