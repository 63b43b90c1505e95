package de.evrilin.genericy.rest;

/**
 * Response formats of a select: JSON, or CSV when the license allows it.
 */
public enum DataTypeFormat {
    json,
    csv
}
