/*
 * Lets Parquet write to any OutputStream, such as a FileOutputStream, by wrapping that stream each
 * time a stream is requested. Block sizes are not supported, so the default block size is reported
 * as 0.
 */
package com.daltevex.molap.exporter.parquet;

import java.io.OutputStream;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.parquet.hadoop.util.HadoopStreams;
import org.apache.parquet.io.OutputFile;
import org.apache.parquet.io.PositionOutputStream;

/**
 * A Parquet output file over an output stream; Hadoop's FSDataOutputStream counts the bytes written for its position.
 */
public class ParquetOutputFile implements OutputFile {

    private final OutputStream outputStream;

    public ParquetOutputFile(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public PositionOutputStream create(long blockSizeHint) {
        // FSDataOutputStream counts the bytes passed through it, starting from zero, which gives
        // Parquet the positions it records in the footer.
        return HadoopStreams.wrap(new FSDataOutputStream(outputStream, null));
    }

    @Override
    public PositionOutputStream createOrOverwrite(long blockSizeHint) {
        // A plain stream has no existing contents to overwrite, so this is the same as create.
        return create(blockSizeHint);
    }

    @Override
    public boolean supportsBlockSize() {
        return false;
    }

    @Override
    public long defaultBlockSize() {
        return 0;
    }
}
