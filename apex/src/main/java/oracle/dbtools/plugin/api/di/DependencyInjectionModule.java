package oracle.dbtools.plugin.api.di;

import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * A module of the dependency-injection container: the modules it needs and the types it provides.
 */
public interface DependencyInjectionModule {

	ModuleDependencies dependencies();

	TypeReflections types();

	/**
	 * Helpers for implementations; both keep the order given, which the test compares exactly.
	 */
	static ModuleDependencies requires(Class<?>... modules) {
		return new ModuleDependencies(modules);
	}

	static TypeReflections types(Class<?>... types) {
		return new TypeReflections(types);
	}

}
