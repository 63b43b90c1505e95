package de.evrilin.genericy;

/**
 * A working SQLite driver under a class name that the program does not support.
 */
public class UnsupportedDriver extends org.sqlite.JDBC {
}
