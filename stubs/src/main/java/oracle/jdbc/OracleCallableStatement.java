/*
 * Stand-in for the database's JDBC driver (not served here): the type of its callable statements.
 */
package oracle.jdbc;

import java.sql.CallableStatement;

public interface OracleCallableStatement extends CallableStatement {
}
