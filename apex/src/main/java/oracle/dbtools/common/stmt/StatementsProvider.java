/*
 * Shared singleton whose call() returns a fresh Builder: append() accumulates SQL text,
 * parameter() records binds, and build() hands both to Statement. Statement copies the parameter
 * list, so later builder calls leave built statements unchanged. Parameters should be declared in
 * the order their :name binds appear, because encoding turns each bind into a positional ?.
 */
package oracle.dbtools.common.stmt;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point for building statements.
 */
public final class StatementsProvider {

	private static final StatementsProvider INSTANCE = new StatementsProvider();

	private StatementsProvider() {
	}

	public static StatementsProvider getInstance() {
		return INSTANCE;
	}

	public Builder call() {
		return new Builder();
	}

	public static final class Builder {

		private final StringBuilder sql = new StringBuilder();
		private final List<Statement.Parameter> parameters = new ArrayList<>();

		private Builder() {
		}

		public Builder append(String text) {
			sql.append(text);
			return this;
		}

		public Builder parameter(String name, Class<?> javaType, ParameterAccess access) {
			parameters.add(new Statement.Parameter(name, javaType, access));
			return this;
		}

		public Statement build() {
			return new Statement(sql.toString(), parameters);
		}
	}

}
