/*
 * Stand-in for the PGQL language library (not served here): the checked exception of the result set
 * interfaces and of the parser.
 */
package oracle.pgql.lang;

public class PgqlException extends Exception {

  public PgqlException(String message) {
    super(message);
  }

  public PgqlException(String message, Throwable cause) {
    super(message, cause);
  }
}
