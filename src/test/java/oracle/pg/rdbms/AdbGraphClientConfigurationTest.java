/*
 * Checks that a graph client configuration comes out the same from an open connection and from a
 * URL with credentials, and which inputs are refused. Each test runs on a fresh in-memory H2
 * database in Oracle mode. The database is named in a system property whose previous value is
 * restored afterwards.
 */
package oracle.pg.rdbms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.UUID;

import oracle.pg.rdbms.exception.GraphClientException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AdbGraphClientConfigurationTest {
  private static final String URL = "jdbc:oracle:thin:@db.example:1522/abc_mydb_high.adb.oraclecloud.com";
  private String savedUrl;
  private Connection connection;

  @BeforeEach
  void connect() throws Exception {
    // setProperty returns the previous value, which is kept for restore. The random name keeps
    // tests from sharing data, and DB_CLOSE_DELAY=-1 keeps the database alive between connections.
    savedUrl = System.setProperty("standin.h2.url",
        "jdbc:h2:mem:" + UUID.randomUUID() + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
    connection = DriverManager.getConnection(URL, "scott", "tiger");
  }

  @AfterEach
  void restore() throws Exception {
    connection.close();
    if (savedUrl == null) {
      System.clearProperty("standin.h2.url");
    } else {
      System.setProperty("standin.h2.url", savedUrl);
    }
  }

  @Test
  void fromTheDatabasesCloudIdentity() throws Exception {
    try (PreparedStatement ps = connection.prepareStatement("INSERT INTO V$PDBS VALUES (?)")) {
      // A single V$PDBS row holding the database identity as JSON, which both configurations are
      // expected to reflect.
      ps.setString(1, "{\"DATABASE_NAME\":\"MYDB\",\"PUBLIC_DOMAIN_NAME\":"
          + "\"adb.eu-frankfurt-1.oraclecloud.com\",\"TENANT_OCID\":\"t1\",\"DATABASE_OCID\":\"d1\"}");
      ps.execute();
    }
    for (AdbGraphClientConfiguration config : new AdbGraphClientConfiguration[] {
        AdbGraphClientConfiguration.fromConnection(connection, "tiger"),
        AdbGraphClientConfiguration.fromCredentials(URL, "scott", "tiger")}) {
      // The expected endpoint takes abc-mydb from the URL's service name and the region from the
      // row's domain, and the user name is expected upper-cased.
      assertEquals("https://abc-mydb.adb.eu-frankfurt-1.oraclecloudapps.com/", config.getEndpoint());
      assertEquals("MYDB", config.getDatabase());
      assertEquals("t1", config.getTenancyOcid());
      assertEquals("d1", config.getDatabaseOcid());
      assertEquals("SCOTT", config.getUsername());
      assertEquals("tiger", config.getPassword());
    }
  }

  @Test
  void refusals() {
    // V$PDBS is empty here because each test gets a fresh database.
    assertEquals("Unable to fetch connection details. Querying V$PDBS did not return any result",
        assertThrows(GraphClientException.class,
            () -> AdbGraphClientConfiguration.fromConnection(connection, "tiger")).getMessage());
    refused("Please provide a connection", () -> AdbGraphClientConfiguration.fromConnection(null, null));
    // An empty password is refused just like a missing one.
    refused("Please provide a password", () -> AdbGraphClientConfiguration.fromConnection(connection, ""));
    refused("Please provide a jdbc url", () -> AdbGraphClientConfiguration.fromCredentials(null, null, null));
    refused("Please provide a username", () -> AdbGraphClientConfiguration.fromCredentials(URL, "", null));
    refused("Please provide a password", () -> AdbGraphClientConfiguration.fromCredentials(URL, "scott", null));
  }

  private static void refused(String message, Runnable call) {
    assertEquals(message, assertThrows(IllegalArgumentException.class, call::run).getMessage());
  }
}
