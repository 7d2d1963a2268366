package oracle.pgx.config.mllib.inputconfig;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How one input property feeds the model, kept as the JSON gives it.
 */
public class InputPropertyConfig {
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
