/*
 * Stand-in for the PGQL language library (not served here): access to the values of the current row.
 */
package oracle.pgql.lang;

public interface ResultAccess {

  /** The value of the 1-based column {@code elementIdx}. */
  Object getObject(int elementIdx) throws PgqlException;
}
