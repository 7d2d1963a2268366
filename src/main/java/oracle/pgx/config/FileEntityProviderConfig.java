package oracle.pgx.config;

import oracle.pgx.common.types.IdType;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A provider read from files (PGB or CSV). The key is either the legacy key column with its type
 * or the list of key columns; a foreign key is either the legacy column or the list.
 */
public class FileEntityProviderConfig extends EntityProviderConfig {

    @Getter
    @AllArgsConstructor
    public enum Field implements ConfigField {
        NAME(String.class, null),
        FORMAT(ProviderFormat.class, null),
        LOCATION(String.class, null),
        KEY_COLUMN(String.class, null),
        KEY_TYPE(IdType.class, IdType.INTEGER),
        KEY_COLUMNS(Object.class, null),
        SOURCE_COLUMN(String.class, null),
        SOURCE_KEY_COLUMNS(Object.class, null),
        DESTINATION_COLUMN(String.class, null),
        DESTINATION_KEY_COLUMNS(Object.class, null),
        LOADING(LoadingConfig.class, new LoadingConfig());

        private final Class<?> type;
        private final Object defaultVal;

        @Override
        public String toString() {
            return toKey();
        }
    }
}
