package oracle.pgx.config;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Config of a client of the engine: the base URL of a remote engine (none for an embedded one),
 * credentials and transfer settings.
 */
public class ClientConfig extends AbstractConfig {

    @Getter
    @AllArgsConstructor
    public enum Field implements ConfigField {
        BASE_URL(String.class, null),
        TRUSTSTORE(String.class, null),
        KEYSTORE(String.class, null),
        ACCESS_TOKEN(String.class, null),
        PREFETCH_SIZE(Integer.class, 2048),
        UPLOAD_BATCH_SIZE(Integer.class, 2048),
        /** Milliseconds; 0 waits without limit. */
        REMOTE_FUTURE_TIMEOUT(Integer.class, 0),
        /** Milliseconds. */
        REMOTE_FUTURE_PENDING_RETRY_INTERVAL(Integer.class, 500),
        MAX_CLIENT_HTTP_CONNECTIONS(Integer.class, 10),
        CLIENT_SERVER_INTERACTION_MODE(InteractionMode.class, InteractionMode.ASYNC_POLLING),
        CREATE_PARTITIONED_GRAPHS_WITH_GRAPH_BUILDER(Boolean.class, true),
        ENABLE_CCTRACE(Boolean.class, false);

        private final Class<?> type;
        private final Object defaultVal;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Map<Field, Object> getValues() {
        return (Map) values;
    }

    public String getBaseUrl() {
        return get(Field.BASE_URL);
    }

    public String getAccessToken() {
        return get(Field.ACCESS_TOKEN);
    }
}
