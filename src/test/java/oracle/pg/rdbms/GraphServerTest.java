/*
 * Tests the GraphServer login helpers against a GraphServerStandin: password and Kerberos logins,
 * token generation and reauthentication, failure messages, token refresh in GraphRealmClient, and
 * the embedded instance and product version. Tokens are JWTs, so user() reads the subject claim to
 * tell whose token came back. assertDisplayFields pins the exact version map that each instance
 * reports.
 */
package oracle.pg.rdbms;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.jwt.JWTParser;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import oracle.pg.rdbms.exception.GraphClientException;
import oracle.pg.rdbms.internal.onprem.GraphRealmClient;
import oracle.pg.rdbms.internal.onprem.GraphServerClient;
import oracle.pg.rdbms.internal.onprem.TokenResponse;
import oracle.pgx.api.Pgx;
import oracle.pgx.api.ServerInstance;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.config.ClientConfigBuilder;
import oracle.pgx.config.VersionConfig;
import oracle.pgx.graphviz.driver.KerberosAuthentication;

import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GraphServerStandin;

class GraphServerTest {
  private final GraphServerStandin server = new GraphServerStandin(0, null);
  private final String url = server.getUrl();

  /**
   * Declared only because the server field initializer can throw a checked exception.
   */
  GraphServerTest() throws Exception {
  }

  @AfterEach
  void stop() {
    server.stop();
  }

  static String user(String token) throws Exception {
    // Parsing does not verify the signature; only the subject claim is read.
    return JWTParser.parse(token).getJWTClaimsSet().getSubject();
  }

  static void assertDisplayFields(ServerInstance instance) throws Exception {
    // Map equality means any extra or missing field fails the check.
    assertEquals(Map.of("Graph Clients", "25.3.1", "PGX", VersionConfig.RELEASE_VERSION, "PGQL on RDBMS", "25.3.1",
        "GVT", "25.3.1", "PGQL", "2.0"), instance.getVersion().getDisplayFields());
  }

  @Test
  void loginGivesAnInstanceWithVersion() throws Exception {
    assertDisplayFields(GraphServer.getInstance(url, "scott", "tiger".toCharArray()));
  }

  @Test
  void loginWithClientConfigStoresTheToken() throws Exception {
    ClientConfig config = ClientConfigBuilder.forBaseUrl(url).build();
    ServerInstance instance = GraphServer.getInstance(config, "alice", "wonderland".toCharArray());
    // Logging in writes the token into the ClientConfig that was passed in, so the config can be
    // inspected afterwards.
    assertEquals("alice", user(config.getAccessToken()));
    assertDisplayFields(instance);
    // An empty base URL is refused with this exact message.
    assertEquals("No base URL given", assertThrows(IllegalArgumentException.class, () -> GraphServer.getInstance(
        ClientConfigBuilder.forBaseUrl("").build(), "alice", "wonderland".toCharArray())).getMessage());
  }

  @Test
  void generateTokenAndReauthenticate() throws Exception {
    TokenResponse response = GraphServer.generateToken(url, "scott", "tiger".toCharArray());
    assertEquals("scott", user(response.getToken()));
    // Besides the token, the response carries the instance's sticky cookie.
    assertEquals("PGX_INSTANCE_STICKY_COOKIE", response.getCookie().getName());

    ServerInstance instance = Pgx.getInstance(ClientConfigBuilder.forBaseUrl(url).setAccessToken("stale").build());
    // The stale token makes the first call fail; reauthenticate repairs the same instance object
    // rather than returning a new one.
    assertThrows(ExecutionException.class, instance::getVersion);
    assertSame(instance, GraphServer.reauthenticate(instance, "scott", "tiger".toCharArray()));
    assertNotNull(instance.getVersion());
  }

  @Test
  void wrongPasswordAndUnreachableServerFail() throws Exception {
    assertTrue(assertThrows(GraphClientException.class, () -> GraphServer.getInstance(url, "scott",
        "lion".toCharArray())).getMessage().startsWith("Could not complete request successfully. HTTP status code 401"));
    int port;
    // Binding port 0 and closing the socket yields a port with no listener, so the request fails
    // to connect instead of getting an HTTP status.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    assertEquals("could not execute request POST http://localhost:" + port + "/auth/token", assertThrows(
        GraphClientException.class, () -> GraphServer.generateToken("http://localhost:" + port, "scott",
            "tiger".toCharArray())).getMessage());
  }

  @Test
  void tokenIsRefreshedInsideTheMargin() throws Exception {
    GraphServerClient client = new GraphServerClient(HttpClients.createDefault());
    String token = client.createToken(url, "scott", "tiger").getToken();
    // A token with the server's default lifetime is handed back as is.
    assertEquals(token, new GraphRealmClient(client, url, token, null).getToken());
    // A 60-second lifetime falls inside the refresh margin, so getToken fetches a new token for
    // the same user.
    server.setTokenSeconds(60);
    String shortLived = client.createToken(url, "scott", "tiger").getToken();
    String refreshed = new GraphRealmClient(client, url, shortLived, null).getToken();
    assertNotEquals(shortLived, refreshed);
    assertEquals("scott", user(refreshed));
  }

  @Test
  void kerberosLogin(@TempDir Path cache) throws Exception {
    String ticket = cache.resolve("ticket").toString();
    // The okinit under stubs/bin writes the ticket into the temporary cache, and the cache size
    // limit is passed as a string.
    KerberosAuthentication.getKerberosTicket(Map.of(
        KerberosAuthentication.KERBEROS_OKINIT_LOCATION, Paths.get("stubs/bin/okinit").toAbsolutePath().toString(),
        KerberosAuthentication.KERBEROS_CACHE_DIR, cache.toString(),
        KerberosAuthentication.KERBEROS_MAX_CACHE_SIZE, "5"), ticket, "alice", "wonderland");
    assertDisplayFields(GraphServer.getInstance(url, ticket));
    assertEquals("alice", user(GraphServer.generateToken(url, ticket).getToken()));
  }

  @Test
  void embeddedInstanceAndProductVersion() throws Exception {
    assertDisplayFields(GraphServer.getEmbeddedInstance());
    // Both product properties come from the same version resource.
    assertEquals("Graph Clients", GraphServer.getProductVersion().getProperty(GraphServer.PRODUCT_DISTRIBUTION_KEY));
    assertEquals("25.3.1", GraphServer.getProductVersion().getProperty(GraphServer.SOMBRERO_VERSION_KEY));
  }
}
