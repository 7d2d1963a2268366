package oracle.pgx.graphviz.formatter;

import java.sql.SQLException;

/** The result set behind a table failed. */
public class TableException extends Exception {

  public TableException(SQLException cause) {
    super(cause);
  }
}
