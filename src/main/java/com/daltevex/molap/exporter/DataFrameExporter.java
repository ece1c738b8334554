package com.daltevex.molap.exporter;

/**
 * Base class of the data frame exporters.
 */
public abstract class DataFrameExporter {
}
