package oracle.pgx.config.internal.categorymapping;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mapping of the categories of categorical input properties to model inputs, kept as the JSON gives it.
 */
public class CategoryMappingConfig {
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
