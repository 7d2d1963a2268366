package oracle.pgx.config;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A named file location on which users and roles can be given permissions.
 */
public class AuthorizationLocationConfig extends AbstractConfig {

    @Getter
    @AllArgsConstructor
    public enum Field implements ConfigField {
        NAME(String.class, null),
        LOCATION(String.class, null);

        private final Class<?> type;
        private final Object defaultVal;
    }

    public String getName() {
        return get(Field.NAME);
    }
}
