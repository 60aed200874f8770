// Stand-in for Oracle's JDBC driver (oracle.jdbc): the BFILE type, named only as an OUT parameter type.
package oracle.jdbc;

public class OracleBfile {
}
