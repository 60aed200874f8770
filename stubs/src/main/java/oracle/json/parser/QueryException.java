// Stand-in for Oracle's JSON library (oracle.json.parser): an error in a query (filter) specification.
package oracle.json.parser;

public class QueryException extends Exception {
  private static final long serialVersionUID = 1L;
}
