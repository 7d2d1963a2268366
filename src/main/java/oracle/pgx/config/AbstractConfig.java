package oracle.pgx.config;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.pgx.common.util.ErrorMessages;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of all configs: the values of the config's nested {@code Field} enum, read from a raw JSON
 * map by key and converted to the field types. A field that is not set has its default value.
 */
public abstract class AbstractConfig {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractConfig.class);

    /**
     * The converted values of the fields that are set.
     */
    final Map<ConfigField, Object> values = new LinkedHashMap<>();

    /**
     * Creates a config from a raw map (key to value, as read from JSON). Unknown keys are refused
     * if strict, else ignored with a warning. The base path is passed on to nested configs.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractConfig> T parse(Class<T> type, Map<String, ?> raw, boolean strict,
            String basePath) {
        if (type == EntityProviderConfig.class) {
            // the format decides which provider config it is
            Object format = ErrorMessages.requireNonNull(raw.get("format"), "format");
            type = (Class<T>) ConfigParser.MAPPER.convertValue(format, ProviderFormat.class).getConfigClass();
        }
        T config;
        try {
            config = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Map<String, ConfigField> fields = new HashMap<>();
        for (ConfigField field : config.fields()) {
            fields.put(field.toKey(), field);
        }
        String name = type.getSimpleName();
        raw.forEach((key, value) -> {
            ConfigField field = fields.get(key);
            if (field == null) {
                if (strict) {
                    throw new IllegalArgumentException("Unknown field " + key + " in " + name);
                }
                LOG.warn("Ignoring unknown field {} in {}", key, name);
            } else if (value != null) {
                config.values.put(field, convert(value, field.getType(), strict, basePath));
            }
        });
        return config;
    }

    /**
     * Creates a config from a JSON document; unknown keys are refused.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractConfig> T fromJson(Class<T> type, String json) throws IOException {
        Map<String, Object> raw = ConfigParser.MAPPER.readValue(json, Map.class);
        return parse(type, raw, true, null);
    }

    /**
     * Converts a raw value to the field type: each element of a list, nested configs from maps (or
     * from JSON strings, as overrides give them), other types through Jackson.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static Object convert(Object value, Class<?> type, boolean strict, String basePath) {
        if (value instanceof String && (type == Map.class || AbstractConfig.class.isAssignableFrom(type))) {
            try {
                value = ConfigParser.MAPPER.readValue((String) value, Object.class);
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        if (value instanceof List) {
            return ((List<?>) value).stream().map(v -> convert(v, type, strict, basePath))
                    .collect(Collectors.toList());
        }
        if (type.isInstance(value)) {
            return value;
        }
        if (AbstractConfig.class.isAssignableFrom(type)) {
            return parse((Class) type, (Map) value, strict, basePath);
        }
        return ConfigParser.MAPPER.convertValue(value, type);
    }

    /**
     * The constants of the nested Field enum of this config's class or of its nearest superclass
     * that has one.
     */
    ConfigField[] fields() {
        for (Class<?> c = getClass(); ; c = c.getSuperclass()) {
            for (Class<?> nested : c.getDeclaredClasses()) {
                if (ConfigField.class.isAssignableFrom(nested)) {
                    return (ConfigField[]) nested.getEnumConstants();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected <T> T get(ConfigField field) {
        Object value = values.get(field);
        return (T) (value == null ? field.getDefaultVal() : value);
    }

    /**
     * @return the value of the field with the given key, or null if this config has no such field
     */
    protected <T> T get(String key) {
        for (ConfigField field : fields()) {
            if (field.toKey().equals(key)) {
                return get(field);
            }
        }
        return null;
    }

    /**
     * @return whether the field is not set, so that it has its default value
     */
    public boolean hasDefaultValue(ConfigField field) {
        return values.get(field) == null;
    }

    /**
     * @return the values of the fields that are set (a live, mutable map)
     */
    public Map<? extends ConfigField, Object> getValues() {
        return values;
    }

    /**
     * @return the values that are set, by key; this is also the config's JSON form
     */
    @JsonValue
    public Map<String, Object> toRaw() {
        Map<String, Object> raw = new LinkedHashMap<>();
        values.forEach((field, value) -> raw.put(field.toKey(), value));
        return raw;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && values.equals(((AbstractConfig) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
