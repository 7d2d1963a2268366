package oracle.pg.rdbms;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import oracle.pg.rdbms.internal.onprem.GraphRealmClient;
import oracle.pg.rdbms.internal.onprem.GraphServerClient;
import oracle.pg.rdbms.internal.onprem.TokenResponse;
import oracle.pgx.api.Pgx;
import oracle.pgx.api.ServerInstance;
import oracle.pgx.common.UserContext;
import oracle.pgx.common.VersionInfo;
import org.apache.commons.lang3.StringUtils;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.realm.client.RealmClient;
import oracle.pgx.vfs.VirtualFile;
import oracle.pgx.vfs.VirtualFileManagerFactory;

import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.impl.classic.HttpClients;

/**
 * Use this class to obtain a {@link ServerInstance instance} of Oracle Spatial and Graph Property Graph In-Memory Analytics.
 * The {@link ServerInstance} can then be used, for example, to obtain a {@link ServerInstance#getSession(String) session},
 * as shown in the following code example.
 * <pre>{@code
 * ServerInstance instance = GraphServer.getInstance("http://localhost:7007", "graph_developer", "<password>".toCharArray());
 * Session session = instance.createSession("analyst_session");
 * }</pre>
 */
public class GraphServer {

  /**
   * Seconds before a token's expiry at which it is refreshed, when the token names no time of its own.
   */
  public static final int DEFAULT_TIME_BEFORE_EXPIRY = 1800;
  public static final String PRODUCT_DISTRIBUTION_KEY = "distribution";
  public static final String SOMBRERO_VERSION_KEY = "sombrero_version";

  private static final String PRODUCT_VERSION_LOCATION = "classpath:/META-INF/product_version.properties";
  private static final String GVT_VERSION_KEY = "gvt_version";
  private static final String PGQL_VERSION_KEY = "pgql_version";
  private static final String PGQL_ON_RDBMS_VERSION_KEY = "pgql_on_rdbms_version";

  /**
   * Created on first use by getClient() and then shared by every token request and realm client
   * made through this class.
   */
  private static GraphServerClient CLIENT = null;

  /**
   * Creates and returns a single instance of the {@link GraphServerClient} class which will be used to communicate with a PGX server.
   * @return A singleton {@link GraphServerClient} to be used for communication with any PGX server
   */
  private static synchronized GraphServerClient getClient() {
    if (CLIENT == null) {
      CLIENT = new GraphServerClient(HttpClients.createDefault());
    }
    return CLIENT;
  }

  private GraphServer() {
  }

  /**
   * Get embedded instance of Oracle PGX.
   * @return an in-memory instance to PGX
   */
  public static ServerInstance getEmbeddedInstance() {
    return addVersionInfo(Pgx.getInstance(Pgx.EMBEDDED_URL));
  }

  /**
   * Establish a connection to an already running PGX instance.
   * @param clientConfig configuration for the PGX client
   * @param username user name to log into PGX
   * @param password password associated with user name
   * @return an instance to a PGX server
   */
  public static ServerInstance getInstance(final ClientConfig clientConfig, final String username, final char[] password) throws IOException {
    final String baseUrl = clientConfig.getBaseUrl();
    // An empty or missing base URL is rejected here, before any token request goes out.
    if (StringUtils.isEmpty(baseUrl)) {
      throw new IllegalArgumentException("No base URL given");
    }
    // The token and the sticky cookie come from the same response, so the realm client starts with
    // the session cookie issued with its token.
    TokenResponse response = generateToken(baseUrl, username, password);
    String token = response.getToken();
    Cookie stickyCookie = response.getCookie();

    final RealmClient realmClient = new GraphRealmClient(getClient(), baseUrl, token, stickyCookie);

    // save token in client config
    clientConfig.getValues().put(ClientConfig.Field.ACCESS_TOKEN, token);

    return addVersionInfo(Pgx.getInstance(clientConfig, realmClient));
  }

  /**
   * Establish a connection to an already running PGX instance.
   * @param baseUrl URL to the PGX instance running in remote mode, e.g.
   * "https://pgx-host:7007/"
   * @param username user name to log into PGX
   * @param password password associated with user name
   * @return an instance to a PGX server
   */
  public static ServerInstance getInstance(final String baseUrl, final String username,
      final char[] password) throws IOException {
    // Unlike the ClientConfig overload, an empty base URL is not rejected up front; generateToken
    // only rejects null.
    TokenResponse response = generateToken(baseUrl, username, password);
    String token = response.getToken();
    Cookie stickyCookie = response.getCookie();
    final RealmClient realmClient = new GraphRealmClient(getClient(), baseUrl, token, stickyCookie);
    return addVersionInfo(Pgx.getInstance(baseUrl, realmClient));
  }
  
  /**
   * Establish a connection to an already running PGX instance.
   * @param baseUrl URL to the PGX instance running in remote mode, e.g.
   * "https://pgx-host:7007/"
   * @param kerberosTicketPath kerberos ticket path belongs to an user
   * @return an instance to a PGX server
   */
  public static ServerInstance getInstance(final String baseUrl, final String kerberosTicketPath) throws IOException {
    // The Kerberos overload builds the same kind of realm client as the password overload. Only
    // the way the token is obtained differs.
    TokenResponse response = generateToken(baseUrl, kerberosTicketPath);
    String token = response.getToken();
    Cookie stickyCookie = response.getCookie();
    final RealmClient realmClient = new GraphRealmClient(getClient(), baseUrl, token, stickyCookie);
    return addVersionInfo(Pgx.getInstance(baseUrl, realmClient));
  }


  /**
   * Reauthenticate
   * @return an instance to a PGX server
   */
  public static ServerInstance reauthenticate(ServerInstance instance,
      final String username, final char[] password) throws IOException {
    // Only the new token is applied to the instance. The cookie in the new response is not used,
    // and the same instance is returned.
    TokenResponse response = generateToken(instance.getBaseUrl(), username, password);
    instance.setToken(response.getToken());
    return instance;
  }


  /**
   * Generates a token to be used for communication with the PGX server at the given base URL.
   * @param baseUrl URL to the PGX instance running in remote mode, e.g.
   * "https://pgx-host:7007/"
   * @param username user name to log into PGX
   * @param password password associated with user name
   * @return token
   */
  public static TokenResponse generateToken(String baseUrl, String username, final char[] password) throws IOException {
    baseUrl = Objects.requireNonNull(baseUrl, "baseUrl must not be NULL");
    username = Objects.requireNonNull(username, "username must not be NULL");
    Objects.requireNonNull(password, "password must not be NULL");
    // The password array is turned into a String for the request, so the characters exist outside
    // the caller's array from here on.
    return getClient().createToken(baseUrl, username, new String(password));
  }
  
  /**
   * Generates a token to be used for communication with the PGX server at the given base URL.
   * @param baseUrl URL to the PGX instance running in remote mode, e.g.
   * "https://pgx-host:7007/"
   * @param kerberosTicketPath kerberos ticket path belongs to an user
   * @return token
   */
  public static TokenResponse generateToken(String baseUrl, String kerberosTicketPath) throws IOException {
    baseUrl = Objects.requireNonNull(baseUrl, "baseUrl must not be NULL");
    kerberosTicketPath = Objects.requireNonNull(kerberosTicketPath, "kerberosTicket must not be NULL");
    return getClient().createToken(baseUrl, kerberosTicketPath);
  }

  /**
   * Populates {@link ServerInstance#getVersion()} with version info from classpath.
   * @param instance the server instance which should be augmented with version information
   * @return the instance passed to this method (for chaining)
   */
  public static ServerInstance addVersionInfo(ServerInstance instance) {
    // Keys missing from the properties, or an empty Properties when the file is absent, simply
    // leave those display fields out.
    Properties properties = getProductVersion();
    String distribution = properties.getProperty(PRODUCT_DISTRIBUTION_KEY);
    String sombreroVersion = properties.getProperty(SOMBRERO_VERSION_KEY);
    String gvtVersion = properties.getProperty(GVT_VERSION_KEY);
    String pgqlVersion = properties.getProperty(PGQL_VERSION_KEY);
    String pgqlOnRdbmsVersion = properties.getProperty(PGQL_ON_RDBMS_VERSION_KEY);

    try {
      VersionInfo info = instance.getVersion();
      if(sombreroVersion != null) {
        // The distribution name is used as the display label and the sombrero version as its
        // value.
        info.getDisplayFields().put(distribution, sombreroVersion);
      }
      if(info.getReleaseVersion() != null) {
        info.getDisplayFields().put("PGX", info.getReleaseVersion());
      }
      if(pgqlOnRdbmsVersion != null) {
        info.getDisplayFields().put("PGQL on RDBMS", pgqlOnRdbmsVersion);
      }
      if(gvtVersion != null) {
        info.getDisplayFields().put("GVT", gvtVersion);
      }
      if(pgqlVersion != null) {
        info.getDisplayFields().put("PGQL", pgqlVersion);
      }
    } catch (ExecutionException ignored) {
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return instance;
  }

  /**
   * Returns the properties of the product version including the keys 'distribution' and 'sombrero_version'.
   * @return the properties of the product version including the keys 'distribution' and 'sombrero_version'
   */
  public static Properties getProductVersion() {
    // Never returns null. When the resource is missing or cannot be read, the result is an empty
    // Properties.
    Properties properties = new Properties();
    try {
      // Resolved as the unauthenticated user, because no user context exists at this point.
      final VirtualFile virtualFile = VirtualFileManagerFactory.getInstance().resolve(PRODUCT_VERSION_LOCATION, UserContext.UNAUTHENTICATED_USER_CONTEXT);
      if(virtualFile.exists()) {
        try(InputStream inputStream = virtualFile.getInputStream()) {
          properties.load(inputStream);
        }
      }
    } catch (IOException ignored) { }

    return properties;
  }

}
