package oracle.pg.rdbms.internal.adb;

import java.net.URI;
import java.util.Map;

import oracle.pg.rdbms.AdbGraphClientConfiguration;
import oracle.pg.rdbms.internal.AbstractHttpClient;
import oracle.pg.rdbms.internal.UriUtils;

/**
 * Token broker of the cloud database: POST {base}/{dataStudioApiVersion}/token with user and password,
 * POST .../token/refresh with a token; both answer {"access_token": JWT}.
 */
public class BrokerClient extends AbstractHttpClient {
  private final URI tokenUri;

  public BrokerClient(AdbGraphClientConfiguration config, URI baseUri) {
    super(config.getHttpClient());
    tokenUri = UriUtils.appendPath(baseUri, config.getDataStudioApiVersion() + "/token");
  }

  public String createToken(String username, String password) {
    return (String) postJson(tokenUri, Map.of("username", username, "password", password)).getBody().get(ACCESS_TOKEN);
  }

  String refreshToken(String token) {
    return (String) postJson(UriUtils.appendPath(tokenUri, "refresh"), Map.of("token", token)).getBody()
        .get(ACCESS_TOKEN);
  }
}
