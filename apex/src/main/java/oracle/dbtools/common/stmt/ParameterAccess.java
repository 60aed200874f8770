package oracle.dbtools.common.stmt;

/**
 * Direction of a statement parameter.
 */
public enum ParameterAccess {
	/**
	 * IN binds carry values into the statement, such as the header count, names and values.
	 */
	IN,
	OUT
}
