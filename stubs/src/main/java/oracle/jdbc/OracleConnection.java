/*
 * Stand-in for the database's JDBC driver (not served here): the type of its connections.
 */
package oracle.jdbc;

import java.sql.Connection;

public interface OracleConnection extends Connection {
}
