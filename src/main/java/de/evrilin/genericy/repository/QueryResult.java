/*
 * Pairs a key string with the Jackson ArrayNode of rows it labels; both are set only in the
 * constructor and are read back through the two getters.
 */
package de.evrilin.genericy.repository;

import com.fasterxml.jackson.databind.node.ArrayNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Result of query
 * 
 */
public class QueryResult {

	public QueryResult(String key, ArrayNode rows) {
		this.key = key;
		this.rows = rows;
	}

	private static final Logger LOG = LoggerFactory.getLogger(QueryResult.class);
	
	private String key;

	private ArrayNode rows;

	public String getKey() {
		return key;
	}

	public ArrayNode getRows() {
		return rows;
	}
	
}
