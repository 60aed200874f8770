package oracle.dbtools.common.stmt;

import java.util.List;

/**
 * A SQL or PL/SQL statement with its named, typed parameters, in the order they were declared.
 */
public final class Statement {

	public record Parameter(String name, Class<?> javaType, ParameterAccess access) {
	}

	private final String sql;
	private final List<Parameter> parameters;

	Statement(String sql, List<Parameter> parameters) {
		this.sql = sql;
		// Copied so later builder calls cannot change a built statement; the result is immutable.
		this.parameters = List.copyOf(parameters);
	}

	public List<Parameter> parameters() {
		return parameters;
	}

	/**
	 * The text a JDBC CallableStatement runs: each {@code :name} bind becomes a {@code ?} marker.
	 */
	public static String encode(Statement stmt) {
		// Any colon followed by a letter counts as a bind, even inside a literal; := survives
		// because = is not a letter.
		return stmt.sql.replaceAll(":[A-Za-z]\\w*", "?");
	}

}
