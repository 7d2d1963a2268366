/*
 * Stand-in for the graph servers, which are not run here: the base of the two server stand-ins.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import oracle.pgx.config.VersionConfig;

/**
 * Base of the stand-ins for the graph servers (no such host here): JSON over the JDK HttpServer on
 * localhost, users from "user:password,..." (else STANDIN_USERS), JWTs signed with a per-start secret.
 */
public abstract class StandinServer {
  protected static final ObjectMapper JSON = new ObjectMapper();
  private final Map<String, String> users = new HashMap<>();
  private final byte[] secret = new byte[32];
  private final HttpServer server;
  private volatile long tokenSeconds = 3600;

  protected StandinServer(int port, String users) throws IOException {
    users = users != null ? users : System.getenv("STANDIN_USERS");
    for (String pair : users == null ? new String[0] : users.split(",")) {
      String[] p = pair.split(":", 2);
      this.users.put(p[0], p.length > 1 ? p[1] : null);
    }
    new SecureRandom().nextBytes(secret);
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** Answers a call "METHOD /path" with a JSON value; a {@link #fail} becomes a JSON error body. */
  protected abstract Object route(HttpExchange ex, String call, Map<String, Object> body) throws Exception;

  @SuppressWarnings("unchecked")
  private void handle(HttpExchange ex) throws IOException {
    int code = 200;
    Object reply;
    try {
      byte[] in = ex.getRequestBody().readAllBytes();
      reply = route(ex, ex.getRequestMethod() + " " + ex.getRequestURI().getPath(),
          in.length == 0 ? Map.of() : JSON.readValue(in, Map.class));
    } catch (Failure f) {
      code = f.code;
      reply = Map.of("error", f.getMessage());
    } catch (Exception e) {
      code = 400;
      reply = Map.of("error", "bad request: " + e);
    }
    byte[] out = JSON.writeValueAsBytes(reply);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(code, out.length);
    ex.getResponseBody().write(out);
    ex.close();
  }

  protected static Failure fail(int code, String message) {
    return new Failure(code, message);
  }

  protected static class Failure extends RuntimeException {
    final int code;

    Failure(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  /** The user, if the password is his; else a 401 failure. */
  protected String login(Object user, Object password) {
    if (password == null || !password.equals(users.get(user))) {
      throw fail(401, "invalid username or password");
    }
    return (String) user;
  }

  protected boolean isUser(String user) {
    return users.containsKey(user);
  }

  protected String token(String user, Map<String, Object> claims) throws JOSEException {
    JWTClaimsSet.Builder b = new JWTClaimsSet.Builder().subject(user).jwtID(UUID.randomUUID().toString())
        .expirationTime(new Date(System.currentTimeMillis() + tokenSeconds * 1000));
    claims.forEach(b::claim);
    SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), b.build());
    jwt.sign(new MACSigner(secret));
    return jwt.serialize();
  }

  /** The user of a token this server signed and that has not expired; else a 401 failure. */
  protected String user(Object token) {
    try {
      SignedJWT jwt = SignedJWT.parse((String) token);
      Date exp = jwt.getJWTClaimsSet().getExpirationTime();
      if (jwt.verify(new MACVerifier(secret)) && exp != null && exp.after(new Date())) {
        return jwt.getJWTClaimsSet().getSubject();
      }
    } catch (Exception ignored) {
    }
    throw fail(401, "invalid or expired token");
  }

  /** The user of the request's "Authorization: Bearer" token. */
  protected String bearer(HttpExchange ex) {
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    return user(auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null);
  }

  /** The engine version in VersionInfo's JSON shape. */
  protected static Map<String, Object> version() {
    return Map.of("release_version", VersionConfig.RELEASE_VERSION, "version", VersionConfig.API_VERSION,
        "built", VersionConfig.BUILD_DATE, "commit", VersionConfig.COMMIT_HASH, "server_type", "standin");
  }

  /** Later tokens live this long. */
  public void setTokenSeconds(long seconds) {
    tokenSeconds = seconds;
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public String getUrl() {
    return "http://localhost:" + getPort();
  }

  public void stop() {
    server.stop(0);
  }
}
