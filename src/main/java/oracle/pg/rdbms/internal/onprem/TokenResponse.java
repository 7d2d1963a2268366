/*
 * Holds a token string together with its accompanying cookie; both are set once in the
 * constructor.
 */
package oracle.pg.rdbms.internal.onprem;

import org.apache.hc.client5.http.cookie.Cookie;

public class TokenResponse {
  private final String token;
  private final Cookie cookie;

  public String getToken() {
    return token;
  }

  public Cookie getCookie() {
    return cookie;
  }

  public TokenResponse(String token, Cookie cookie) {
    this.token = token;
    this.cookie = cookie;
  }
}
