/*
 * Declares an empty public class; the gateway test expects PLSQLGatewayModule to list it among its
 * provided types.
 */
package oracle.dbtools.apex.security;

public class ValidatedProceduresCache {
}
