package oracle.pg.rdbms.internal.adb;

import com.nimbusds.jwt.JWT;

import java.net.URI;

import oracle.pg.rdbms.AdbGraphClientConfiguration;
import oracle.pg.rdbms.internal.AbstractRealmClient;

/** Broker tokens, refreshed through the broker within the configuration's margin before expiry. */
public class BrokerRealmClient extends AbstractRealmClient {
  private final AdbGraphClientConfiguration config;
  private final BrokerClient broker;

  public BrokerRealmClient(AdbGraphClientConfiguration config, URI brokerBaseUri, String token) {
    super(token);
    this.config = config;
    this.broker = new BrokerClient(config, brokerBaseUri);
    // the super constructor read the margin before config was set
    setToken(token);
  }

  @Override
  protected String refreshToken(String token) {
    return broker.refreshToken(token);
  }

  @Override
  protected long getRefreshTimeBeforeTokenExpiry(JWT jwt) {
    return config == null ? 0
        : config.getRefreshTimeBeforeTokenExpiryTimeUnit().toSeconds(config.getRefreshTimeBeforeTokenExpiry());
  }
}
