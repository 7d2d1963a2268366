package oracle.pgx.config;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The realm that authenticates users of the engine: its implementation class and its options.
 */
public class RealmConfig extends AbstractConfig {

    @Getter
    @AllArgsConstructor
    public enum Field implements ConfigField {
        IMPLEMENTATION(String.class, null),
        OPTIONS(Map.class, Map.of());

        private final Class<?> type;
        private final Object defaultVal;
    }
}
