package com.talvezo.util;

import java.sql.SQLException;

/**
 * A failed query of a remote data source, as a JDBC exception: the message, plus the detail
 * (the stack trace text of the cause).
 */
public class QueryException extends SQLException {
	/** The stack trace text of the failure. */
	public final String detail;

	public QueryException(String message, String detail) {
		super(message);
		this.detail = detail;
	}
}
