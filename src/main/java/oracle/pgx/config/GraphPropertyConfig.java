package oracle.pgx.config;

import oracle.pgx.common.types.PropertyType;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A vertex or edge property of a graph: its name and type.
 */
public class GraphPropertyConfig extends AbstractConfig {

    @Getter
    @AllArgsConstructor
    public enum Field implements ConfigField {
        NAME(String.class, null),
        TYPE(PropertyType.class, PropertyType.STRING);

        private final Class<?> type;
        private final Object defaultVal;
    }

    public String getName() {
        return get(Field.NAME);
    }
}
