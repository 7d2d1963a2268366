package oracle.pgx.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the config builders: collects field values, from which build() makes the config the
 * same way as from a JSON document.
 *
 * @param <C> the config built
 * @param <B> the builder itself
 */
public abstract class ConfigBuilder<C extends AbstractConfig, B extends ConfigBuilder<C, B>> {

    private final Class<C> type;
    private final Map<String, Object> raw = new LinkedHashMap<>();

    protected ConfigBuilder(Class<C> type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public B set(ConfigField field, Object value) {
        raw.put(field.toKey(), value);
        return (B) this;
    }

    public C build() {
        return AbstractConfig.parse(type, raw, true, null);
    }
}
