/*
 * Command-line check of the gateway module. With exactly one argument, it confirms that
 * PLSQLGatewayModule carries @Provides, builds one, and prints its @Named value, its required
 * modules and its provided types in the order they were declared. It then prints every
 * OWAStatement's encoded text with each parameter's name, Java type and direction. It ends with
 * the ORDS_22001 message, formatted with the argument as the procedure name.
 */
package oracle.dbtools.apex;

import jakarta.inject.Named;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Example start: does the dependency-injection container's part for the gateway module and prints what it finds.
 * Usage: PLSQLGatewayExample procedure-name
 */
public final class PLSQLGatewayExample {

	private PLSQLGatewayExample() {
	}

	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("usage: " + PLSQLGatewayExample.class.getName() + " procedure-name");
			// Exit status 2 ends the JVM here, so args[0] below is always present.
			System.exit(2);
		}
		Class<PLSQLGatewayModule> type = PLSQLGatewayModule.class;
		if (!type.isAnnotationPresent(Provides.class)) {
			throw new IllegalStateException(type.getName() + " is not annotated @Provides");
		}
		DependencyInjectionModule module = new PLSQLGatewayModule();
		System.out.println("module " + type.getAnnotation(Named.class).value() + " (" + type.getName() + ")");
		module.dependencies().modules().forEach(m -> System.out.println("  requires " + m.getName()));
		module.types().types().forEach(t -> System.out.println("  provides " + t.getName()));
		for (OWAStatement s : OWAStatement.values()) {
			System.out.println("statement " + s + ":\n" + s.text());
			for (Statement.Parameter p : s.stmt().parameters()) {
				System.out.println("  parameter " + p.name() + " " + p.javaType().getSimpleName() + " " + p.access());
			}
		}
		System.out.println(PLSQLGatewayErrors.from(PLSQLGatewayErrors.ORDS_22001_MESSAGE, args[0]));
	}

}
