/*
 * Adapts a DataFrame to Parquet's WriteSupport so that a ParquetWriter made by the nested Builder
 * can write it: the builder keeps the frame given to withSchema and hands it to a new instance in
 * getWriteSupport. init runs first, builds a message with one optional field per column and
 * records the column keys in the same order. prepareForWrite then stores the record consumer. Each
 * write call emits one record whose field indexes match those column positions, and null values
 * leave their field absent.
 */
package com.daltevex.molap.exporter.parquet;

import static org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName.*;

import com.daltevex.molap.dataframe.DataFrame;

import java.util.*;

import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.api.WriteSupport;
import org.apache.parquet.io.OutputFile;
import org.apache.parquet.io.api.*;
import org.apache.parquet.schema.*;
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKBWriter;

/**
 * Writes each row of a data frame as one Parquet record: an optional field per column, geometries as WKB.
 */
public class DataFrameParquetWriter extends WriteSupport<Object> {

    /**
     * Lookup is by exact class, so a subclass or a primitive class such as int.class is not found
     * here and falls back to BINARY.
     */
    private static final Map<Class<?>, PrimitiveTypeName> TYPES = Map.of(
            Integer.class, INT32, Long.class, INT64, Float.class, FLOAT, Double.class, DOUBLE, Boolean.class, BOOLEAN);

    private final DataFrame<Object, Object, ?> dataFrame;
    /**
     * Filled by init and read by write; entry i is the key of schema field i.
     */
    private final List<Object> columns = new ArrayList<>();
    private MessageType schema;
    private RecordConsumer recordConsumer;

    private DataFrameParquetWriter(DataFrame<Object, Object, ?> dataFrame) {
        this.dataFrame = dataFrame;
    }

    public static Builder builder(OutputFile file) {
        return new Builder(file);
    }

    /**
     * withSchema must be called before build, because getWriteSupport passes on whatever frame is
     * stored at that point.
     */
    public static class Builder extends ParquetWriter.Builder<Object, Builder> {

        private DataFrame<Object, Object, ?> dataFrame;

        private Builder(OutputFile file) {
            super(file);
        }

        /**
         * The cast only loosens the key types for the writer's internal calls, so every row later
         * passed to write must be a row key of this frame.
         */
        @SuppressWarnings("unchecked")
        public Builder withSchema(DataFrame<?, ?, ?> dataFrame) {
            this.dataFrame = (DataFrame<Object, Object, ?>) dataFrame;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        protected WriteSupport<Object> getWriteSupport(Configuration conf) {
            return new DataFrameParquetWriter(dataFrame);
        }
    }

    @Override
    public WriteContext init(Configuration configuration) {
        Types.MessageTypeBuilder message = Types.buildMessage();
        for (Object column : dataFrame.columns()) {
            columns.add(column);
            Class<?> columnClass = dataFrame.getColumnClass(column);
            String columnName = dataFrame.getColumnName(column);
            // For example, Long.class maps to INT64, while String.class or StringBuilder.class is
            // not in TYPES and gets BINARY.
            PrimitiveTypeName type = TYPES.getOrDefault(columnClass, BINARY);
            // Geometries are plain binary (WKB); any other class without a type of its own is a string.
            boolean string = type == BINARY && !Geometry.class.isAssignableFrom(columnClass);
            // A null column name falls back to the key's toString, so column key 2 becomes the
            // field "2".
            message.optional(type).as(string ? LogicalTypeAnnotation.stringType() : null)
                    .named(columnName == null ? column.toString() : columnName);
        }
        // The root message is named "dataframe", and the write context adds no extra metadata.
        schema = message.named("dataframe");
        return new WriteContext(schema, new HashMap<>());
    }

    @Override
    public void prepareForWrite(RecordConsumer recordConsumer) {
        this.recordConsumer = recordConsumer;
    }

    @Override
    public void write(Object row) {
        recordConsumer.startMessage();
        for (int index = 0; index < columns.size(); index++) {
            Object value = dataFrame.getValue(row, columns.get(index));
            Type field = schema.getType(index);
            // A null value writes nothing for that field, which an optional field allows.
            if (value != null) {
                recordConsumer.startField(field.getName(), index);
                // The branch depends on the schema type and not on the value's runtime class, so
                // each value must be an instance of its column's class or the cast throws.
                switch (field.asPrimitiveType().getPrimitiveTypeName()) {
                    case INT32 -> recordConsumer.addInteger((Integer) value);
                    case INT64 -> recordConsumer.addLong((Long) value);
                    case FLOAT -> recordConsumer.addFloat((Float) value);
                    case DOUBLE -> recordConsumer.addDouble((Double) value);
                    case BOOLEAN -> recordConsumer.addBoolean((Boolean) value);
                    // A BINARY field without an annotation was a geometry column in init and is
                    // written as WKB bytes. A string-annotated field gets the value's toString, so
                    // a StringBuilder holding Ada is written as Ada.
                    default -> recordConsumer.addBinary(field.getLogicalTypeAnnotation() == null
                            ? Binary.fromConstantByteArray(new WKBWriter().write((Geometry) value))
                            : Binary.fromString(value.toString()));
                }
                recordConsumer.endField(field.getName(), index);
            }
        }
        recordConsumer.endMessage();
    }
}
