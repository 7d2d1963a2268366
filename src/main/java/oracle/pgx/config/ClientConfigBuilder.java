/*
 * Builds a ClientConfig through chained setters that store each value under its field key; the
 * inherited build parses them with unknown keys refused, the same way as a JSON document.
 * Instances come only from forBaseUrl because the constructor is private.
 */
package oracle.pgx.config;

import oracle.pgx.config.ClientConfig.Field;

/**
 * Builds a client config.
 */
public class ClientConfigBuilder extends ConfigBuilder<ClientConfig, ClientConfigBuilder> {

    private ClientConfigBuilder() {
        super(ClientConfig.class);
    }

    /**
     * @param baseUrl the base URL of a remote engine, or null for an embedded one
     */
    public static ClientConfigBuilder forBaseUrl(String baseUrl) {
        // A null URL is stored with a null value, which parse skips, so BASE_URL keeps its null
        // default.
        return new ClientConfigBuilder().set(Field.BASE_URL, baseUrl);
    }

    /**
     * The int is boxed to Integer, which already matches the field type, so convert returns it
     * unchanged.
     */
    public ClientConfigBuilder setPrefetchSize(int prefetchSize) {
        return set(Field.PREFETCH_SIZE, prefetchSize);
    }

    public ClientConfigBuilder setUploadBatchSize(int uploadBatchSize) {
        return set(Field.UPLOAD_BATCH_SIZE, uploadBatchSize);
    }

    public ClientConfigBuilder setRemoteFutureTimeout(int millis) {
        return set(Field.REMOTE_FUTURE_TIMEOUT, millis);
    }

    public ClientConfigBuilder setRemoteFuturePendingRetryInterval(int millis) {
        return set(Field.REMOTE_FUTURE_PENDING_RETRY_INTERVAL, millis);
    }

    public ClientConfigBuilder setEnableCctrace(boolean enableCctrace) {
        return set(Field.ENABLE_CCTRACE, enableCctrace);
    }

    public ClientConfigBuilder setMaxClientHttpConnections(int maxConnections) {
        return set(Field.MAX_CLIENT_HTTP_CONNECTIONS, maxConnections);
    }

    /**
     * The enum value matches its field type and is kept as is; a null mode leaves the default
     * ASYNC_POLLING.
     */
    public ClientConfigBuilder setClientServerInteractionMode(InteractionMode mode) {
        return set(Field.CLIENT_SERVER_INTERACTION_MODE, mode);
    }

    public ClientConfigBuilder setCreatePartitionedGraphsWithGraphBuilder(boolean create) {
        return set(Field.CREATE_PARTITIONED_GRAPHS_WITH_GRAPH_BUILDER, create);
    }

    /**
     * A null token is skipped by parse, so the field stays unset and reads as null.
     */
    public ClientConfigBuilder setAccessToken(String accessToken) {
        return set(Field.ACCESS_TOKEN, accessToken);
    }
}
