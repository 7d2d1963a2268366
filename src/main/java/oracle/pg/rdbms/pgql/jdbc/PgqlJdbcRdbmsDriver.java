package oracle.pg.rdbms.pgql.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;

/**
 * A PGQL JDBC driver that opens its connections through the Oracle thin driver.
 */
public class PgqlJdbcRdbmsDriver extends OracleDriver {

  private static PgqlJdbcRdbmsDriver registeredDriver;

  private static final String JDBC_URL_PREFIX = "jdbc:oracle:pgql:";

  static {

    try {

      register();

    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public static void register() throws SQLException {

    if (isRegistered()) {
      // Loading the class already registers it, so any explicit call afterwards throws.
      throw new IllegalStateException("Driver is already registered");
    }

    PgqlJdbcRdbmsDriver driver = new PgqlJdbcRdbmsDriver();
    DriverManager.registerDriver(driver);
    // Set only after registration succeeds, so a failed attempt leaves isRegistered() false.
    registeredDriver = driver;

  }

  public static boolean isRegistered() {

    return registeredDriver != null;

  }

  @Override
  public boolean acceptsURL(String url) throws SQLException {

    if (url == null) {
      throw new SQLException("null is not a valid url");
    }

    // Splitting drops trailing empty parts, so "jdbc:oracle:pgql:" alone gives 3 parts and is
    // rejected; something must follow the prefix.
    return url.split(":").length > 3 && url.startsWith(JDBC_URL_PREFIX);

  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {

    // Not a PGQL URL: let DriverManager try the other registered drivers
    if (url != null && !acceptsURL(url)) {
      return null;
    }

    // Delegate to the Oracle thin driver and wrap its connection
    String oracleJdbcUrl = "jdbc:oracle:thin:" + url.substring(JDBC_URL_PREFIX.length());
    // Swapping the prefix to "jdbc:oracle:thin:" makes the URL fail this driver's prefix check, so
    // DriverManager hands it to the Oracle thin driver.
    OracleConnection conn = (OracleConnection) DriverManager.getConnection(oracleJdbcUrl,
        info.getProperty("user"), info.getProperty("password"));

    return new PgqlJdbcRdbmsConnection(conn);

  }
}
