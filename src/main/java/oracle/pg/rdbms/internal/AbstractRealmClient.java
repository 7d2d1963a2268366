/*
 * Holds a JWT access token and replaces it with a fresh one when it is about to expire. setToken
 * parses the token, reads its required expiry and asks the subclass for a refresh margin in
 * seconds. getToken compares now plus that margin with the expiry and, once the margin is reached,
 * installs whatever the subclass's refreshToken returns.
 */
package oracle.pg.rdbms.internal;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

import oracle.pgx.realm.client.RealmClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A realm client without the ability to grant new tokens
 */
public abstract class AbstractRealmClient implements RealmClient {

  protected static final Logger LOG = LoggerFactory.getLogger(AbstractRealmClient.class);

  private String token;
  private long refreshTimeBeforeTokenExpiry;
  private Date tokenExpirationDate;

  public AbstractRealmClient(final String token) {
    // This runs the abstract getRefreshTimeBeforeTokenExpiry during construction, so a subclass
    // implementation must not depend on fields its own constructor assigns.
    setToken(token);
    LOG.debug("Creating RealmClient with tokenExpirationDate = {} and refreshTimeBeforeTokenExpiry = {}s",
             tokenExpirationDate, refreshTimeBeforeTokenExpiry);
  }

  private final JWT parseToken(final String token) {
    try {
      return JWTParser.parse(token);
    } catch (ParseException e) {
      throw new IllegalArgumentException("Could not parse token: " + e.getMessage(), e);
    }
  }

  private final Date getTokenExpirationDate(final JWT jwt) {
    try {
      return Objects.requireNonNull(jwt.getJWTClaimsSet().getExpirationTime());
    } catch (NullPointerException | ParseException e) {
      throw new IllegalArgumentException("Could not retrieve expiration time from token: ", e);
    }
  }

  public void setToken(String token) {
    // Parsing first means a malformed token throws before any field changes; a missing expiry
    // claim throws after the token field is already replaced.
    final JWT jwt = parseToken(token);
    this.token = token;
    this.tokenExpirationDate = getTokenExpirationDate(jwt);
    this.refreshTimeBeforeTokenExpiry = getRefreshTimeBeforeTokenExpiry(jwt);
  }

  @Override
  public String getToken() {
    try {
      // Example: with a margin of 1800 s and a token expiring in 20 minutes, now plus 30 minutes
      // is past expiry, so this call refreshes.
      Date actualDatePlusMargin = new Date(new Date().getTime() + this.refreshTimeBeforeTokenExpiry * 1000L);
      if (actualDatePlusMargin.after(this.tokenExpirationDate)) {
        LOG.debug("Refresh time before token expiry already met, refreshing token");
        this.setToken(refreshToken(this.token));
      }
    } catch (IOException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
    return this.token;
  }

  protected abstract String refreshToken(String token) throws IOException;

  protected abstract long getRefreshTimeBeforeTokenExpiry(final JWT jwt);

}
