/*
 * Declares an empty public class; the gateway test expects PLSQLGatewayModule to require it as a
 * dependency.
 */
package oracle.dbtools.conf;

public class ConfModule {
}
