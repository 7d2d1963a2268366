package oracle.pgx.config.mllib;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings of one graph convolution layer, kept as the JSON gives them.
 */
public class GraphWiseBaseConvLayerConfig {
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
