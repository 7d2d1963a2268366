/*
 * Tests PgqlJdbcRdbmsDriver both through DriverManager and directly: which URLs it accepts, that
 * its connections are PgqlJdbcRdbmsConnection and run plain SQL, and that it registers only once.
 */
package oracle.pg.rdbms.pgql.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class PgqlJdbcRdbmsDriverTest {

  private static final String URL = "jdbc:oracle:pgql:@localhost:1521/pgql";

  @Test
  void getConnectionGivesAPgqlConnectionOnWhichSqlRuns() throws Exception {
    // Loading the class performs the driver's registration, which DriverManager.getConnection
    // relies on.
    Class.forName(PgqlJdbcRdbmsDriver.class.getName());
    try (Connection connection = DriverManager.getConnection(URL, "scott", "tiger");
        ResultSet rs = connection.createStatement().executeQuery("SELECT 6 * 7 FROM DUAL")) {
      assertInstanceOf(PgqlJdbcRdbmsConnection.class, connection);
      // The schema is the user name in upper case.
      assertEquals("SCOTT", connection.getSchema());
      assertTrue(rs.next());
      assertEquals(42, rs.getInt(1));
    }
    // Credentials embedded in the URL are accepted as well.
    try (Connection connection = DriverManager.getConnection("jdbc:oracle:pgql:scott/tiger@localhost:1521/pgql", "scott", "tiger")) {
      assertInstanceOf(PgqlJdbcRdbmsConnection.class, connection);
    }
  }

  @Test
  void acceptsOnlyPgqlUrlsAndRegistersOnce() throws SQLException {
    PgqlJdbcRdbmsDriver driver = new PgqlJdbcRdbmsDriver();
    assertTrue(driver.acceptsURL(URL));
    // A URL with nothing after the prefix is rejected, as is a plain thin URL.
    assertFalse(driver.acceptsURL("jdbc:oracle:pgql:"));
    assertFalse(driver.acceptsURL("jdbc:oracle:thin:@localhost:1521/pgql"));
    // A null URL throws SQLException rather than returning false.
    assertThrows(SQLException.class, () -> driver.acceptsURL(null));
    // Under the JDBC contract, connect returns null for foreign URLs so DriverManager can try
    // other drivers.
    assertNull(driver.connect("jdbc:h2:mem:other", new Properties()));
    assertTrue(PgqlJdbcRdbmsDriver.isRegistered());
    // A second registration throws instead of adding a duplicate driver.
    assertThrows(IllegalStateException.class, PgqlJdbcRdbmsDriver::register);
  }
}
