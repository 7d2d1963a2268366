/*
 * Holds the engine's top-level settings as values keyed by the Field constants, each pairing a
 * value type with a default. parse runs the inherited generic parser over a raw map and then
 * records the base path, which only getUdfConfigDirectory uses; the list getters read their field
 * straight from the shared values map.
 */
package oracle.pgx.config;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The engine config: the fields of a pgx.conf document.
 */
public class PgxConfig extends AbstractPgxConfig {

    /**
     * The runtime fields ({@link RuntimeConfig.Field}) are among these, under the same names.
     */
    @Getter
    @AllArgsConstructor
    public enum Field implements ConfigField {
        HOSTNAMES(String.class, null),
        EXISTING_HOSTNAMES(String.class, null),
        STRICT_MODE(Boolean.class, true),
        BASIC_SCHEDULER_CONFIG(BasicSchedulerConfig.class, new BasicSchedulerConfig()),
        REALM(RealmConfig.class, null),
        UDF_CONFIG_DIRECTORY(String.class, null),
        /**
         * For these list-valued fields the declared type is that of one element, and the default
         * is an immutable empty list.
         */
        PRELOAD_GRAPHS(PreloadGraphConfig.class, List.of()),
        FILE_LOCATIONS(AuthorizationLocationConfig.class, List.of()),
        AUTHORIZATION(AuthorizationEntityConfig.class, List.of()),
        MAX_ACTIVE_SESSIONS(Integer.class, 1024),
        SESSION_IDLE_TIMEOUT_SECS(Integer.class, 0),
        SESSION_TASK_TIMEOUT_SECS(Integer.class, 0);

        private final Class<?> type;
        private final Object defaultVal;
    }

    /**
     * Set only by parse; a config made any other way keeps it null, and then the UDF directory is
     * returned as written.
     */
    private String basePath;

    public static PgxConfig parse(Map<String, Object> raw, boolean strict, String basePath) {
        PgxConfig config = parse(PgxConfig.class, raw, strict, basePath);
        config.basePath = basePath;
        return config;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Map<Field, Object> getValues() {
        return (Map) values;
    }

    /**
     * A relative directory is resolved against the base path the config was read with.
     */
    @Override
    public String getUdfConfigDirectory() {
        String dir = get(Field.UDF_CONFIG_DIRECTORY);
        // A null directory or base path returns the directory unchanged; otherwise Path.resolve
        // joins them, e.g. base "/opt/pgx" and "udf" give "/opt/pgx/udf", while an absolute
        // directory such as "/srv/udf" is returned as is.
        return dir == null || basePath == null ? dir : Paths.get(basePath).resolve(dir).toString();
    }

    @Override
    public List<PreloadGraphConfig> getPreloadGraphs() {
        return get(Field.PRELOAD_GRAPHS);
    }

    @Override
    public List<AuthorizationLocationConfig> getFileLocations() {
        return get(Field.FILE_LOCATIONS);
    }

    @Override
    public List<AuthorizationEntityConfig> getAuthorization() {
        return get(Field.AUTHORIZATION);
    }
}
