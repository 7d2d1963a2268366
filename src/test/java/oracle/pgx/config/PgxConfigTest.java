/*
 * Covers loading PgxConfig from a file named by the pgx_conf system property, from a stream with a
 * base directory, from JSON and from a field map. System properties prefixed pgx. override parsed
 * values. It also checks distributed mode, legacy fields, strict mode, and the validation of user
 * and role permissions.
 */
package oracle.pgx.config;

import static oracle.pgx.common.util.ErrorMessages.getMessage;
import static oracle.pgx.config.PgxConfig.Field.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import oracle.pgx.config.BasicSchedulerConfig.Field;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PgxConfigTest {

  /**
   * Lets tests write JSON with single quotes, which are swapped for double quotes before parsing,
   * so no value can contain a real apostrophe.
   */
  static PgxConfig json(String json) throws IOException {
    return PgxConfig.configFromJson(json.replace('\'', '"'));
  }

  /**
   * Reads the values map of a nested config field, so a sub-config can be compared as a plain map.
   */
  static Map<?, ?> sub(PgxConfig config, PgxConfig.Field field) {
    return ((AbstractConfig) config.getValues().get(field)).getValues();
  }

  @Test
  void loads(@TempDir Path dir) throws IOException {
    Path file = Files.writeString(dir.resolve("c.conf"), "{\"max_active_sessions\": 3, \"udf_config_directory\": \"u\"}");
    // The property is cleared in finally so that the later default getInstance call sees no file
    // and yields an empty configuration.
    System.setProperty("pgx_conf", file.toString());
    try {
      PgxConfig config = PgxConfig.getInstance(PgxConfig.getFilePath());
      assertEquals(3, config.getRuntimeConfig().getValues().get(RuntimeConfig.Field.MAX_ACTIVE_SESSIONS));
    } finally {
      System.clearProperty("pgx_conf");
    }
    try (InputStream in = Files.newInputStream(file)) {
      // A relative udf_config_directory is resolved against the given parent directory, so "u"
      // becomes dir/u.
      assertEquals(dir.resolve("u").toString(), PgxConfig.getInstance(in, dir.toString()).getUdfConfigDirectory());
    }
    assertEquals(json("{'max_active_sessions': 3}").getValues(),
        PgxConfig.configFromMap(Map.of(MAX_ACTIVE_SESSIONS, 3)).getValues());
    PgxConfig defaults = PgxConfig.getInstance();
    assertTrue(defaults.isSmConfig() && defaults.isClusterLeader() && defaults.getValues().isEmpty());
  }

  @Test
  void environmentOverrides() throws IOException {
    // A scalar override replaces the parsed value (5 becomes 6). Object overrides are merged, so
    // realm keeps implementation R and option a while option b changes from 2 to 3.
    Map<String, String> overrides = Map.of("pgx.max_active_sessions", "6",
        "pgx.basic_scheduler_config", "{\"num_workers_io\": 7}", "pgx.realm", "{\"options\": {\"b\": 3}}");
    overrides.forEach(System::setProperty);
    try {
      PgxConfig config = json("{'max_active_sessions': 5, 'realm': {'implementation': 'R', 'options': {'a': 1, 'b': 2}}}");
      assertEquals(6, config.getValues().get(MAX_ACTIVE_SESSIONS));
      assertEquals(Map.of(Field.NUM_WORKERS_IO, 7), sub(config, BASIC_SCHEDULER_CONFIG));
      assertEquals(Map.of(RealmConfig.Field.IMPLEMENTATION, "R", RealmConfig.Field.OPTIONS, Map.of("a", 1, "b", 3)),
          sub(config, REALM));
    } finally {
      overrides.keySet().forEach(System::clearProperty);
    }
  }

  @Test
  void hostnamesLegacyFieldsStrictMode() throws IOException {
    PgxConfig dist = json("{'hostnames': ['localhost', 'other']}");
    assertTrue(dist.isDistConfig() && dist.isClusterLeader());
    // An existing_hostnames value given as a bracketed string is read into a list of names.
    assertEquals(List.of("localhost", "other"),
        json("{'existing_hostnames': '[localhost, other]'}").getValues().get(EXISTING_HOSTNAMES));

    // A legacy top-level num_workers_io is moved into basic_scheduler_config, but giving both
    // forms together is refused.
    assertEquals(Map.of(Field.NUM_WORKERS_IO, 3), sub(json("{'num_workers_io': 3}"), BASIC_SCHEDULER_CONFIG));
    assertEquals(getMessage("DEPRECATED_CONFIG_USED_TOGETHER_WITH_UPDATED_CONFIG", "num_workers_io",
        "basic_scheduler_config.num_workers_io"), assertThrows(IllegalArgumentException.class,
            () -> json("{'num_workers_io': 3, 'basic_scheduler_config': {}}")).getMessage());

    // By default an unknown key inside a nested entry is refused. With strict_mode false, an
    // unknown top-level key is dropped, leaving only strict_mode.
    assertThrows(IllegalArgumentException.class, () -> json("{'preload_graphs': [{'name': 'g', 'unknown': 1}]}"));
    assertEquals(Map.of(STRICT_MODE, false), json("{'unknown': 1, 'strict_mode': false}").getValues());
  }

  @Test
  void validateChecksPermissions() throws IOException {
    // Each case appends authorization entries to a config that defines graph g and location loc.
    // validate must reject references to unknown names and a user or role that is listed twice.
    String base = "{'preload_graphs': [{'name': 'g'}], 'file_locations': [{'name': 'loc'}], 'authorization': [";
    PgxConfig config = json(base + "{'pgx_user': 'u', 'pgx_permissions': [{'preloaded_graph': 'g', 'grant': 'read'}]},"
        + " {'pgx_role': 'r', 'pgx_permissions': [{'file_location': 'loc', 'grant': 'write'}]}]}");
    config.validate();
    assertEquals(Map.of("g", "read"), config.getUserPermissionMapping().get("u").getGraphPermissions());
    assertEquals(Map.of("loc", "write"), config.getRolePermissionMapping().get("r").getStoragePermissions());
    Map.of("{'pgx_user': 'u', 'pgx_permissions': [{'preloaded_graph': 'h'}]}",
        getMessage("AUTH_UNKNOWN_PRELOADED_GRAPH", "h"),
        "{'pgx_role': 'r', 'pgx_permissions': [{'file_location': 'x'}]}", getMessage("AUTH_UNKNOWN_FILE_LOCATION", "x"),
        "{'pgx_user': 'u'}, {'pgx_user': 'u'}", getMessage("AUTH_DUPLICATE_PERMISSION_ENTRY", "u"),
        "{'pgx_role': 'r'}, {'pgx_role': 'r'}", getMessage("AUTH_DUPLICATE_PERMISSION_ENTRY", "r"))
        .forEach((entries, message) -> assertEquals(message, assertThrows(IllegalArgumentException.class,
            () -> json(base + entries + "]}").validate()).getMessage()));
  }
}
