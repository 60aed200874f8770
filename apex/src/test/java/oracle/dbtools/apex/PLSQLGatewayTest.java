/*
 * Pins the gateway module's contract in three tests: its annotations plus the exact order of
 * required modules and provided types; the encoded text and parameter lists of the OWA statements;
 * and how PLSQLGatewayErrors resolves, formats and falls back for message ids.
 */
package oracle.dbtools.apex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;

import jakarta.inject.Named;

import org.junit.jupiter.api.Test;

import oracle.dbtools.apex.security.ValidatedProceduresCache;
import oracle.dbtools.apex.statistics.ModApexStats;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;

class PLSQLGatewayTest {

	@Test
	void moduleDeclaration() {
		assertTrue(PLSQLGatewayModule.class.isAnnotationPresent(Provides.class));
		assertEquals("oracle.dbtools.apex", PLSQLGatewayModule.class.getAnnotation(Named.class).value());
		PLSQLGatewayModule module = new PLSQLGatewayModule();
		// List equality checks order as well as membership, so reordering the module's
		// dependencies or types fails these assertions.
		assertEquals(List.of(CommonModule.class, HttpModule.class, ConfModule.class, JDBCCommonModule.class), module.dependencies().modules());
		assertEquals(List.of(ValidatedProceduresCache.class, ModApexStats.class, ModApex.class, ModApexLifecycle.class, ModApexSettings.class), module.types().types());
	}

	@Test
	void statementsTextAndParameters() {
		String init = OWAStatement.INIT.text();
		// text() is already encoded, so the init block shows ? markers where its :name binds were.
		assertTrue(init.startsWith("declare\n nm owa.vc_arr := ?;\n vl owa.vc_arr := ?;\nbegin\n owa.init_cgi_env( ?, nm, vl );"), init);
		assertTrue(OWAStatement.DOWNLOAD_BFILE.text().endsWith("dbms_lob.fileopen(l_bfile); ? := l_bfile; end;"));
		assertTrue(OWAStatement.GET_PAGE.text().contains(" l_clob_init boolean:= false;\n"));
		for (OWAStatement s : OWAStatement.values()) {
			// (?s) lets the dot cross newlines, so a colon followed by a letter anywhere fails.
			// ":=" still passes, as in "boolean:= false" and "? := l_bfile".
			assertFalse(s.text().matches("(?s).*:[A-Za-z].*"), s.name());
			// Each ? must match one declared parameter, so a literal question mark inside any
			// statement's SQL would also break this count.
			assertEquals(s.stmt().parameters().size(), s.text().chars().filter(c -> c == '?').count(), s.name());
		}
		// Records compare by every component, so each name, Java type and direction must match in
		// declared order, with the two OUT parameters last.
		assertEquals(List.of(new Statement.Parameter("num_headers", Integer.class, ParameterAccess.IN),
				new Statement.Parameter("header_names", String[].class, ParameterAccess.IN),
				new Statement.Parameter("header_values", String[].class, ParameterAccess.IN),
				new Statement.Parameter("sid", String.class, ParameterAccess.OUT),
				new Statement.Parameter("patch", String.class, ParameterAccess.OUT)), OWAStatement.INIT_OUT_DEBUG.stmt().parameters());
	}

	@Test
	void messages() {
		// The argument "hr.hello" is substituted for the {0} placeholder of the English pattern.
		assertEquals("The PL/SQL gateway could not run the requested procedure hr.hello.",
				PLSQLGatewayErrors.from(PLSQLGatewayErrors.ORDS_22001_MESSAGE, "hr.hello").text(Locale.ENGLISH));
		// toString uses the default locale, so this holds only if format resolves with that same
		// locale.
		assertEquals(PLSQLGatewayErrors.format(PLSQLGatewayErrors.ORDS_22001_CAUSE, "p"), PLSQLGatewayErrors.from(PLSQLGatewayErrors.ORDS_22001_CAUSE, "p").toString());
		// get returns the raw pattern, with the {0} placeholder left unformatted.
		assertTrue(PLSQLGatewayErrors.get(PLSQLGatewayErrors.ORDS_22001_ACTION).contains("{0}"));
		// An id absent from the bundle, with an empty fallback, yields "!" + id + "!" and ignores
		// the argument.
		assertEquals("!ORDS_99999_MESSAGE!", PLSQLGatewayErrors.from("ORDS_99999_MESSAGE", "p").toString());
		assertEquals("!ORDS_99999_MESSAGE!", PLSQLGatewayErrors.format("ORDS_99999_MESSAGE", "p"));
	}

}
