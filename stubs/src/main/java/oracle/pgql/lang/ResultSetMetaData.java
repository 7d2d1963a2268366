/*
 * Stand-in for the PGQL language library (not served here): the columns of a query result.
 */
package oracle.pgql.lang;

public interface ResultSetMetaData {

  int getColumnCount() throws PgqlException;

  /** The name of the 1-based column {@code column}. */
  String getColumnName(int column) throws PgqlException;
}
