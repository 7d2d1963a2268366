/*
 * Declares the settings of an entity provider read from a database table, each Field constant
 * pairing a value type with a default; FORMAT defaults to RDBMS, the format whose config class in
 * ProviderFormat is this one.
 */
package oracle.pgx.config;

import oracle.pgx.common.types.IdType;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A provider read from a database table. Keys and foreign keys as for file providers.
 */
public class RdbmsEntityProviderConfig extends EntityProviderConfig {

    @Getter
    @AllArgsConstructor
    public enum Field implements ConfigField {
        NAME(String.class, null),
        FORMAT(ProviderFormat.class, ProviderFormat.RDBMS),
        DATABASE_TABLE_NAME(String.class, null),
        KEY_COLUMN(String.class, null),
        KEY_TYPE(IdType.class, IdType.LONG),
        KEY_COLUMNS(Object.class, null),
        SOURCE_COLUMN(String.class, null),
        SOURCE_KEY_COLUMNS(Object.class, null),
        DESTINATION_COLUMN(String.class, null),
        DESTINATION_KEY_COLUMNS(Object.class, null),
        LOADING(LoadingConfig.class, new LoadingConfig());

        private final Class<?> type;
        private final Object defaultVal;

        /**
         * Printing a constant yields toKey() rather than the constant's name, for instance when it
         * is concatenated into a message.
         */
        @Override
        public String toString() {
            return toKey();
        }
    }
}
