package oracle.pgx.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of engine configs: validation, and overrides of fields from the environment.
 */
public abstract class AbstractEngineConfig extends AbstractConfig {

    public abstract List<AuthorizationEntityConfig> getAuthorization();

    /**
     * Checks the settings common to engine configs; the subclasses add their own checks.
     */
    public void validate() {
    }

    /**
     * Reads overrides of the given fields: system property {@code pgx.<key>}, else environment variable
     * {@code PGX_<KEY>}. Values stay strings, except nested configs, which are given as JSON and returned
     * as configs so that they can be merged into the values they override.
     *
     * @param env the environment variables, or null for those of this process
     * @return the overrides by key
     */
    public static Map<String, Object> readConfigFromEnvironment(String basePath, Map<String, String> env,
            ConfigField... fields) {
        Map<String, String> variables = env == null ? System.getenv() : env;
        Map<String, Object> overrides = new HashMap<>();
        for (ConfigField field : fields) {
            String key = field.toKey();
            String value = System.getProperty("pgx." + key, variables.get("PGX_" + key.toUpperCase()));
            if (value != null) {
                boolean nested = AbstractConfig.class.isAssignableFrom(field.getType());
                overrides.put(key, nested ? convert(value, field.getType(), true, basePath) : value);
            }
        }
        return overrides;
    }
}
