package oracle.pg.rdbms.internal.onprem;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;

import oracle.pg.rdbms.internal.AbstractHttpClient;
import oracle.pg.rdbms.internal.UriUtils;

import org.apache.hc.client5.http.classic.HttpClient;

/**
 * Token calls of a graph server: POST {baseUrl}/auth/token with a user and password or a Kerberos
 * ticket, PUT with a token to refresh it. Each reply carries the token and may set the sticky cookie.
 */
public class GraphServerClient extends AbstractHttpClient {
  private static final String STICKY_COOKIE = "PGX_INSTANCE_STICKY_COOKIE";

  public GraphServerClient(HttpClient httpClient) {
    super(httpClient);
  }

  public TokenResponse createToken(String baseUrl, String username, String password) {
    return toTokenResponse(postJson(tokenUri(baseUrl), Map.of("username", username, "password", password)));
  }

  /** Sends the ticket file's bytes Base64-encoded, as KerberosAuthentication returns them. */
  public TokenResponse createToken(String baseUrl, String kerberosTicketPath) throws IOException {
    String ticket = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(kerberosTicketPath)));
    return toTokenResponse(postJson(tokenUri(baseUrl), Map.of("kerberos_ticket", ticket)));
  }

  public TokenResponse refreshToken(String endpoint, String token) {
    return toTokenResponse(putJson(tokenUri(endpoint), Map.of("token", token)));
  }

  private static URI tokenUri(String baseUrl) {
    return UriUtils.appendPath(URI.create(baseUrl), "auth/token");
  }

  private static TokenResponse toTokenResponse(JsonResponse response) {
    return new TokenResponse((String) response.getBody().get(ACCESS_TOKEN), response.getCookies().getCookies().stream()
        .filter(c -> STICKY_COOKIE.equals(c.getName())).findFirst().orElse(null));
  }
}
