/*
 * Keeps a graph server token current by reading from each JWT how many seconds before expiry to
 * refresh it, and by asking the GraphServerClient at a fixed endpoint for a new one. The
 * superclass receives the initial token and calls these two overrides; the sticky cookie is held
 * for callers.
 */
package oracle.pg.rdbms.internal.onprem;

import com.nimbusds.jwt.JWT;

import java.text.ParseException;

import oracle.pg.rdbms.GraphServer;
import oracle.pg.rdbms.internal.AbstractRealmClient;

import org.apache.hc.client5.http.cookie.Cookie;

public class GraphRealmClient extends AbstractRealmClient {
  private final GraphServerClient client;
  private final String endpoint;
  /**
   * Set once at construction; token refreshes do not replace it.
   */
  private final Cookie clientStickyCookie;
  private static final String REFRESH_TIME_BEFORE_EXPIRY = "refresh_time_before_token_expiry_seconds";

  public GraphRealmClient(GraphServerClient client, String endpoint, String token, Cookie clientStickyCookie) {
    super(token);
    this.client = client;
    this.endpoint = endpoint;
    this.clientStickyCookie = clientStickyCookie;
  }

  @Override
  protected final long getRefreshTimeBeforeTokenExpiry(JWT jwt) {
    try {
      Integer refreshTimeFromJwt = jwt.getJWTClaimsSet().getIntegerClaim(REFRESH_TIME_BEFORE_EXPIRY);
      // Falls back to 1800 seconds when the token carries no refresh time claim
      return refreshTimeFromJwt != null ? refreshTimeFromJwt : GraphServer.DEFAULT_TIME_BEFORE_EXPIRY;
    } catch (NullPointerException | ParseException e) {
      // A null jwt or claims set and an unparsable claims set both surface as
      // IllegalArgumentException.
      throw new IllegalArgumentException(
          "Could not retrieve " + REFRESH_TIME_BEFORE_EXPIRY + " from token: ", e);
    }
  }

  @Override
  protected String refreshToken(String token) {
    // Only the new token string is kept; anything else in the refresh response is dropped.
    return client.refreshToken(endpoint, token).getToken();
  }

  public Cookie getPgxInstanceStickyCookie() {
    return clientStickyCookie;
  }
}
