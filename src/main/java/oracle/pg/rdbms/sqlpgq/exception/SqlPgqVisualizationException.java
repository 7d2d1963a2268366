package oracle.pg.rdbms.sqlpgq.exception;

/** A SQL property graph query for visualization failed in the database or on reading its result. */
public class SqlPgqVisualizationException extends RuntimeException {

  public SqlPgqVisualizationException(Exception cause) {
    super(cause);
  }
}
