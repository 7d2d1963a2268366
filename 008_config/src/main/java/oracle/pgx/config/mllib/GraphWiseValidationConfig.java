package oracle.pgx.config.mllib;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * When and how a model is validated while training, kept as the JSON gives it.
 */
public class GraphWiseValidationConfig {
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
