package oracle.pgx.config;

import oracle.pgx.common.types.IdType;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A provider read from an Elasticsearch index; its legacy key is a field of the documents.
 */
public class EsEntityProviderConfig extends EntityProviderConfig {

    @Getter
    @AllArgsConstructor
    public enum Field implements ConfigField {
        NAME(String.class, null),
        FORMAT(ProviderFormat.class, ProviderFormat.ES),
        INDEX(String.class, null),
        KEY_FIELD(String.class, null),
        KEY_TYPE(IdType.class, IdType.STRING),
        KEY_COLUMNS(Object.class, null),
        LOADING(LoadingConfig.class, new LoadingConfig());

        private final Class<?> type;
        private final Object defaultVal;

        @Override
        public String toString() {
            return toKey();
        }
    }
}
