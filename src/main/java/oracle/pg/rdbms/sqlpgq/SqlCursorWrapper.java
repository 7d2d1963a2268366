package oracle.pg.rdbms.sqlpgq;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import lombok.Getter;

import oracle.pgx.graphviz.driver.CursorWrapper;

/**
 * A SQL query kept open on its own connection, known to the caller by its connection id: the
 * table's result set and the cursor live on that connection.
 */
public class SqlCursorWrapper extends CursorWrapper {
  @Getter
  private final String connectionId;
  private final Connection connection;

  /**
   * Declares IOException for the caller's catch: the inherited setters may not, so the constructor
   * is the one member of the wrapper that can.
   */
  public SqlCursorWrapper(String connectionId, Connection connection) throws IOException {
    this.connectionId = connectionId;
    this.connection = connection;
  }

  /** Closing the connection releases the result set and the cursor on it. */
  @Override
  public void close() throws SQLException {
    connection.close();
  }
}
