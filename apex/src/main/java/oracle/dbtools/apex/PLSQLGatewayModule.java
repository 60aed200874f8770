/*
 * Registers the gateway as a dependency-injection module under the name "oracle.dbtools.apex". It
 * declares the common, HTTP, configuration and JDBC modules it builds on. It also lists the five
 * classes the injector should manage for it.
 */
package oracle.dbtools.apex;

import jakarta.inject.Named;

import oracle.dbtools.apex.security.ValidatedProceduresCache;
import oracle.dbtools.apex.statistics.ModApexStats;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

@Provides
@Named(PLSQLGatewayModule.NAME)
public class PLSQLGatewayModule implements DependencyInjectionModule {
	public static final String NAME = "oracle.dbtools.apex";
	
	@Override
	public ModuleDependencies dependencies() {
		// These modules are required, so their services are available to the types listed below.
		return DependencyInjectionModule.requires(CommonModule.class, HttpModule.class, ConfModule.class, JDBCCommonModule.class);
	}

	@Override
	public TypeReflections types() {
		// The cache, statistics, settings, lifecycle and ModApex classes are handed to the
		// injector for reflection and wiring.
		return DependencyInjectionModule.types(ValidatedProceduresCache.class, ModApexStats.class, ModApex.class, ModApexLifecycle.class, ModApexSettings.class);
	}

}
