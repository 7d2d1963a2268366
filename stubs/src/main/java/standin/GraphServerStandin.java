/*
 * Stand-in for the graph server, which is not run here (see the class comment).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the graph server: POST /auth/token {username, password} or {kerberos_ticket} (Base64 of
 * a stubs/bin/okinit ticket) and PUT /auth/token {token} give {access_token} and the sticky cookie;
 * GET /version with a bearer token gives the engine version.
 */
public class GraphServerStandin extends StandinServer {
  private final String instance = UUID.randomUUID().toString();

  public GraphServerStandin(int port, String users) throws IOException {
    super(port, users);
  }

  @Override
  protected Object route(HttpExchange ex, String call, Map<String, Object> body) throws Exception {
    switch (call) {
      case "POST /auth/token":
        return issue(ex, body.containsKey("kerberos_ticket") ? ticketUser((String) body.get("kerberos_ticket"))
            : login(body.get("username"), body.get("password")));
      case "PUT /auth/token":
        return issue(ex, user(body.get("token")));
      case "GET /version":
        bearer(ex);
        return version();
      default:
        throw fail(404, "no such call: " + call);
    }
  }

  private Object issue(HttpExchange ex, String user) throws Exception {
    ex.getResponseHeaders().add("Set-Cookie", "PGX_INSTANCE_STICKY_COOKIE=" + instance + "; Path=/");
    return Map.of("access_token", token(user, Map.of("refresh_time_before_token_expiry_seconds", 1800)));
  }

  /** The principal of a ticket "STANDIN-KERBEROS-TICKET\nprincipal=USER\n" if USER is known; else a 401 failure. */
  private String ticketUser(String ticket) {
    String[] lines = new String(Base64.getDecoder().decode(ticket), StandardCharsets.UTF_8).split("\n");
    String user = lines.length == 2 && lines[0].equals("STANDIN-KERBEROS-TICKET") && lines[1].startsWith("principal=")
        ? lines[1].substring(10) : null;
    if (user == null || !isUser(user)) {
      throw fail(401, "invalid Kerberos ticket");
    }
    return user;
  }

  /** Arguments: port (0 = any) [users]. */
  public static void main(String[] args) throws IOException {
    GraphServerStandin s = new GraphServerStandin(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
    System.out.println("graph server stand-in at " + s.getUrl());
  }
}
