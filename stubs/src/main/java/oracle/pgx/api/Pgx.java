/*
 * Graph engine stand-in (the engine is not served here): gives server instances, embedded or remote.
 */
package oracle.pgx.api;

import oracle.pgx.config.ClientConfig;
import oracle.pgx.realm.client.RealmClient;

import org.apache.commons.lang3.StringUtils;

/**
 * Each call gives a new instance: embedded, with an engine of its own, for {@link #EMBEDDED_URL} or no
 * base URL; else remote, authenticated by the realm client's token or the config's access token.
 */
public final class Pgx {
  public static final String EMBEDDED_URL = "embedded:/";

  private Pgx() {
  }

  public static ServerInstance getInstance(String baseUrl) {
    return getInstance(baseUrl, null, null);
  }

  public static ServerInstance getInstance(String baseUrl, RealmClient realmClient) {
    return getInstance(baseUrl, realmClient, null);
  }

  public static ServerInstance getInstance(ClientConfig config) {
    return getInstance(config.getBaseUrl(), null, config.getAccessToken());
  }

  public static ServerInstance getInstance(ClientConfig config, RealmClient realmClient) {
    return getInstance(config.getBaseUrl(), realmClient, config.getAccessToken());
  }

  private static ServerInstance getInstance(String baseUrl, RealmClient realmClient, String token) {
    boolean embedded = StringUtils.isEmpty(baseUrl) || baseUrl.equals(EMBEDDED_URL);
    return new ServerInstance(embedded ? null : baseUrl, realmClient, token);
  }
}
