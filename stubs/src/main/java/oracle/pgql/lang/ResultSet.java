/*
 * Stand-in for the PGQL language library (not served here): a cursor over the rows of a query result.
 */
package oracle.pgql.lang;

public interface ResultSet<T extends ResultAccess> extends ResultAccess, AutoCloseable, Iterable<T> {

  /** Moves to the next row; false when there is none. */
  boolean next() throws PgqlException;

  @Override
  void close() throws PgqlException;

  ResultSetMetaData getMetaData() throws PgqlException;
}
