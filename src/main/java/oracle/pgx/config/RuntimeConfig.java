package oracle.pgx.config;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The runtime settings of the engine, taken from the engine config's fields of the same names.
 */
public class RuntimeConfig extends AbstractConfig {

    @Getter
    @AllArgsConstructor
    public enum Field implements ConfigField {
        MAX_ACTIVE_SESSIONS(Integer.class, 1024),
        SESSION_IDLE_TIMEOUT_SECS(Integer.class, 0),
        SESSION_TASK_TIMEOUT_SECS(Integer.class, 0);

        private final Class<?> type;
        private final Object defaultVal;
    }

    /**
     * @param values field values; null values leave the default
     */
    public static RuntimeConfig getInstance(Map<Field, Object> values) {
        RuntimeConfig config = new RuntimeConfig();
        values.forEach((field, value) -> {
            if (value != null) {
                config.values.put(field, value);
            }
        });
        return config;
    }
}
