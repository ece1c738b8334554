package com.daltevex.molap.dataframe;

/**
 * A table of values of type V, addressed by row keys R and column keys C, that the caller hands to an exporter.
 */
public interface DataFrame<R, C, V> {

    /** The column keys, in column order. */
    Iterable<C> columns();

    /** The row keys, in row order. */
    Iterable<R> rows();

    /** The class of the values in a column. */
    Class<?> getColumnClass(C column);

    /** The name of a column, or null when it has none. */
    String getColumnName(C column);

    /** The value at a row and column, or null. */
    V getValue(R row, C column);
}
