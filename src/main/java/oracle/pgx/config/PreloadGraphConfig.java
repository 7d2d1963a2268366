package oracle.pgx.config;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A graph the engine loads at start: its name and the path of its graph config.
 */
public class PreloadGraphConfig extends AbstractConfig {

    @Getter
    @AllArgsConstructor
    public enum Field implements ConfigField {
        NAME(String.class, null),
        PATH(String.class, null);

        private final Class<?> type;
        private final Object defaultVal;
    }

    public String getName() {
        return get(Field.NAME);
    }
}
