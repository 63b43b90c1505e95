/*
 * Holds one stored SQL statement with its id, revision, name, access-control method, OpenAPI tag
 * and released value, and derives the statement type from the SQL text when it is constructed.
 * Every value is set only in the constructor and exposed through getters, so the type always
 * matches the sql it was built from.
 */
package de.evrilin.genericy.repository;

import java.util.UUID;

/**
 * Stored statement
 * 
 */
public class StoredStatement {

	public static final String TYPE_SELECT = "select";
	public static final String TYPE_INSERT = "insert";
	public static final String TYPE_UPDATE = "update";
	public static final String TYPE_DELETE = "delete";
	public static final String TYPE_OTHER = "other";
	public static final String TYPE_NONE = "none";

	public static final String API_KEY_NAME = "api_key";
	public static final String ACCESS_TOKEN_NAME = "access_token";

	/**
	 * statementId must be in UUID form or UUID.fromString throws IllegalArgumentException; a null
	 * sql throws NullPointerException at the trim call.
	 */
	public StoredStatement(String statementId, int revision, String name, String sql, String accessControlMethod, String openapiTag, int released) {
		this.statementId = UUID.fromString(statementId);
		this.revision = revision;
		this.name = name;
		this.sql = sql;
		this.accessControlMethod = accessControlMethod;
		this.openapiTag = openapiTag;
		this.released = released;
		// Only the first whitespace-separated word decides the type, and case is ignored: "
		// SELECT *\nFROM t" trims, splits to "SELECT", lowercases to "select" and gives
		// TYPE_SELECT. A statement starting with WITH, or an empty string (split yields one empty
		// token), falls through to TYPE_OTHER.
		switch (sql.trim().split("\\s+")[0].toLowerCase()) {
			case "select":
				this.type = TYPE_SELECT;
				break;
			case "insert":
				this.type = TYPE_INSERT;
				break;
			case "update":
				this.type = TYPE_UPDATE;
				break;
			case "delete":
				this.type = TYPE_DELETE;
				break;
			default:
				this.type = TYPE_OTHER;
				break;
		}
	}
	
	private UUID statementId;

	private int revision;

	private String name;

	private String sql;

	private String type;

	private String accessControlMethod;

	private String openapiTag;

	private int released;

	public UUID getStatementId() {
		return statementId;
	}

	public int getRevision() {
		return revision;
	}

	public String getName() {
		return name;
	}

	public String getSql() {
		return sql;
	}

	public String getType() {
		return type;
	}

	public String getAccessControlMethod() {
		return accessControlMethod;
	}

	public String getOpenapiTag() {
		return openapiTag;
	}

	public int getReleased() {
		return released;
	}

}
