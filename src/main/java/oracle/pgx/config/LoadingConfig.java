package oracle.pgx.config;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * How a graph or an entity provider is loaded.
 */
public class LoadingConfig extends AbstractConfig {

    @Getter
    @AllArgsConstructor
    public enum Field implements ConfigField {
        SKIP_VERTEX_LOADING(Boolean.class, false),
        SKIP_EDGE_LOADING(Boolean.class, false),
        PROPERTY_VALUE_DELIMITER(String.class, ";"),
        CREATE_KEY_MAPPING(Boolean.class, true);

        private final Class<?> type;
        private final Object defaultVal;
    }

    public boolean isSkipVertexLoading() {
        return get(Field.SKIP_VERTEX_LOADING);
    }

    public boolean isSkipEdgeLoading() {
        return get(Field.SKIP_EDGE_LOADING);
    }

    /**
     * @return the delimiter between the values of a multi-valued property or label
     */
    public String getPropertyValueDelimiter() {
        return get(Field.PROPERTY_VALUE_DELIMITER);
    }

    /**
     * @return whether a mapping from the key of each entity to its internal id is kept
     */
    public boolean isCreateKeyMapping() {
        return get(Field.CREATE_KEY_MAPPING);
    }
}
