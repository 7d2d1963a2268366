/*
 * Converts config values to and from JSON with one shared Jackson mapper; toJson renames each
 * field to its key before writing, and toJsonInputStream serializes a map into in-memory bytes.
 */
package oracle.pgx.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.pgx.config.PgxConfig;

/**
 * JSON reading and writing for configs.
 */
public final class ConfigJsonUtil {
  /**
   * A plain mapper, unlike the config parser's, so enum values are not read ignoring case here.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private ConfigJsonUtil() {
  }

  public static InputStream toJsonInputStream(Map<?, ?> values) throws IOException {
    return new ByteArrayInputStream(MAPPER.writeValueAsBytes(values));
  }

  public static <T> T readValue(String json, Class<T> type) throws IOException {
    return MAPPER.readValue(json, type);
  }

  /**
   * @return the values as a JSON object with the field keys as names
   */
  public static String toJson(Map<PgxConfig.Field, Object> values) throws IOException {
    // The linked map keeps the input map's iteration order; if two fields give the same key, the
    // later value wins.
    Map<String, Object> raw = new LinkedHashMap<>();
    values.forEach((field, value) -> raw.put(field.toKey(), value));
    return MAPPER.writeValueAsString(raw);
  }
}
