package oracle.pgx.realm.client;

/** Hands out the bearer token for requests to a graph server, renewing it when due. */
public interface RealmClient {
  String getToken();
}
