package oracle.pgx.config;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A graph whose vertices and edges come from providers, one per vertex or edge table; for a graph
 * loaded from a database property graph, its source and the queries that select the subgraph.
 */
public class PartitionedGraphConfig extends GraphConfig {

    @Getter
    @AllArgsConstructor
    public enum Field implements ConfigField {
        NAME(String.class, null),
        SCHEMA(String.class, null),
        SOURCE_TYPE(SourceType.class, null),
        SOURCE_NAME(String.class, null),
        /**
         * @deprecated use {@link #SOURCE_TYPE} and {@link #SOURCE_NAME}
         */
        @Deprecated
        PG_VIEW_NAME(String.class, null),
        QUERIES(String.class, null),
        PREPARED_QUERIES(Map.class, null),
        VERTEX_PROVIDERS(EntityProviderConfig.class, List.of()),
        EDGE_PROVIDERS(EntityProviderConfig.class, List.of()),
        LOADING(LoadingConfig.class, new LoadingConfig());

        private final Class<?> type;
        private final Object defaultVal;

        @Override
        public String toString() {
            return toKey();
        }
    }

    @Override
    public String getName() {
        return get(Field.NAME);
    }

    public String getSchema() {
        return get(Field.SCHEMA);
    }

    public SourceType getSourceType() {
        return get(Field.SOURCE_TYPE);
    }

    public String getSourceName() {
        return get(Field.SOURCE_NAME);
    }

    /**
     * @deprecated use {@link #getSourceType()} and {@link #getSourceName()}
     */
    @Deprecated
    public String getPgViewName() {
        return get(Field.PG_VIEW_NAME);
    }

    /**
     * @return the PGQL queries that select the subgraph, or null
     */
    public List<String> getQueries() {
        return get(Field.QUERIES);
    }

    /**
     * @return the prepared queries (each with its query and arguments) that select the subgraph, or null
     */
    public List<Map<String, Object>> getPreparedQueries() {
        return get(Field.PREPARED_QUERIES);
    }

    public List<EntityProviderConfig> getVertexProviders() {
        return get(Field.VERTEX_PROVIDERS);
    }

    public List<EntityProviderConfig> getEdgeProviders() {
        return get(Field.EDGE_PROVIDERS);
    }

    /**
     * Equal configs also have the same source, queries and providers.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o) && values.equals(((AbstractConfig) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
