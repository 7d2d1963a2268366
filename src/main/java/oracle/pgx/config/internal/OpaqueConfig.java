package oracle.pgx.config.internal;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings kept as the JSON gives them, so that a model configuration reads and writes back whole.
 */
public abstract class OpaqueConfig {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @JsonAnyGetter
    Map<String, Object> getValues() {
        return values;
    }

    @JsonAnySetter
    void setValue(String key, Object value) {
        values.put(key, value);
    }
}
