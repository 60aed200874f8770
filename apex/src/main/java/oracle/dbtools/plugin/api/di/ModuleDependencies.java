package oracle.dbtools.plugin.api.di;

import java.util.List;

/**
 * The modules a module requires, in the order given.
 */
public final class ModuleDependencies {

	private final List<Class<?>> modules;

	ModuleDependencies(Class<?>... modules) {
		// List.of makes the list immutable and rejects null entries.
		this.modules = List.of(modules);
	}

	public List<Class<?>> modules() {
		return modules;
	}

}
