package oracle.pg.rdbms.pgql.jdbc;

import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

import org.apache.commons.dbcp2.DelegatingConnection;

/**
 * A connection of the PGQL JDBC driver: the database connection it was opened on, to which every
 * call is delegated.
 */
public class PgqlJdbcRdbmsConnection extends DelegatingConnection<OracleConnection> {

  public PgqlJdbcRdbmsConnection(OracleConnection connection) throws SQLException {
    super(connection);
  }
}
