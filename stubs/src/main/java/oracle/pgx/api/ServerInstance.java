/*
 * Graph engine stand-in (the engine is not served here): an embedded engine or a remote graph server. A
 * remote instance asks the server for its version; its sessions and graphs live in this process.
 */
package oracle.pgx.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import oracle.pgx.common.VersionInfo;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.realm.client.RealmClient;

import org.apache.commons.lang3.StringUtils;

/**
 * An embedded engine starts with a validated configuration (or the default one when its first session is
 * made). Sessions are found by id; published graphs are shared by all sessions. Timeouts are not enforced.
 */
public class ServerInstance {
  private final String baseUrl;
  private RealmClient realmClient;
  private String token;
  private PgxConfig config;
  private VersionInfo version;
  private final Map<String, PgxSession> sessions = new ConcurrentHashMap<>();
  final Map<String, PgxGraph> publicGraphs = new ConcurrentHashMap<>();

  ServerInstance(String baseUrl, RealmClient realmClient, String token) {
    this.baseUrl = baseUrl;
    this.realmClient = realmClient;
    this.token = token;
  }

  public boolean isEmbeddedInstance() {
    return baseUrl == null;
  }

  public boolean isEngineRunning() {
    return baseUrl != null || config != null;
  }

  /** Starts the embedded engine with the configuration that {@link PgxConfig#getFilePath()} names. */
  public void startEngine() throws IOException {
    start(PgxConfig.getInstance(PgxConfig.getFilePath()));
  }

  public void startEngine(InputStream config) throws IOException {
    start(PgxConfig.getInstance(config, null));
  }

  private synchronized void start(PgxConfig config) {
    if (isEngineRunning()) {
      throw new IllegalStateException("the engine is already running");
    }
    config.validate();
    this.config = config;
  }

  /** The configuration the embedded engine runs with; null until it started. */
  public PgxConfig getPgxConfig() {
    return config;
  }

  /**
   * Embedded: one VersionInfo of this build. Remote: GET {baseUrl}/version with the bearer token, asked on
   * each call; the display fields set on the previous answer carry over.
   */
  public synchronized VersionInfo getVersion() throws ExecutionException, InterruptedException {
    if (baseUrl == null) {
      return version == null ? version = VersionInfo.getInstance("sm") : version;
    }
    String bearer = realmClient != null ? realmClient.getToken() : token;
    try {
      // Not the JDK HttpClient: its selector thread would outlive a shell snippet, and JShell waits for it.
      HttpURLConnection connection =
          (HttpURLConnection) URI.create(StringUtils.removeEnd(baseUrl, "/") + "/version").toURL().openConnection();
      if (bearer != null) {
        connection.setRequestProperty("Authorization", "Bearer " + bearer);
      }
      int status = connection.getResponseCode();
      String body;
      try (InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream()) {
        body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
      } finally {
        connection.disconnect();
      }
      if (status != 200) {
        throw new ExecutionException("version request to " + baseUrl + " failed: HTTP " + status + " " + body, null);
      }
      Map<String, String> fields = new ObjectMapper().readValue(body, new TypeReference<Map<String, String>>() { });
      VersionInfo info = new VersionInfo(fields.get("release_version"), fields.get("version"), fields.get("built"),
          fields.get("server_type"), fields.get("commit"));
      if (version != null) {
        info.getDisplayFields().putAll(version.getDisplayFields());
      }
      return version = info;
    } catch (IOException e) {
      throw new ExecutionException("version request to " + baseUrl + " failed: " + e, e);
    }
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  /** Later requests use this token instead of the realm client's. */
  public synchronized void setToken(String token) {
    this.token = token;
    realmClient = null;
  }

  public PgxSession createSession(String source) throws ExecutionException, InterruptedException {
    return createSession(source, null, null, null);
  }

  public PgxSession createSession(String source, Long idleTimeout, Long taskTimeout, TimeUnit unit)
      throws ExecutionException, InterruptedException {
    synchronized (this) {
      if (!isEngineRunning()) {
        try {
          startEngine();
        } catch (IOException e) {
          throw new ExecutionException(e);
        }
      }
    }
    PgxSession session = new PgxSession(this);
    sessions.put(session.getId(), session);
    return session;
  }

  /** The open session with this id, else null. */
  public PgxSession getSession(String id) {
    return sessions.get(id);
  }

  void closed(PgxSession session) {
    sessions.remove(session.getId());
  }
}
