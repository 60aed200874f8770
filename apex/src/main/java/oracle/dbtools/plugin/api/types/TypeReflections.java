package oracle.dbtools.plugin.api.types;

import java.util.List;

/**
 * The types a module provides, in the order given.
 */
public final class TypeReflections {

	private final List<Class<?>> types;

	public TypeReflections(Class<?>... types) {
		// List.of makes the list immutable and rejects null entries.
		this.types = List.of(types);
	}

	public List<Class<?>> types() {
		return types;
	}

}
