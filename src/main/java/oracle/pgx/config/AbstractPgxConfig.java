package oracle.pgx.config;

import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.pgx.common.UserContext;
import oracle.pgx.common.util.ConfigJsonUtil;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.vfs.VirtualFileManager;
import oracle.pgx.vfs.VirtualFileManagerFactory;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration class for PGX server
 * <p>
 */
public abstract class AbstractPgxConfig extends AbstractEngineConfig {

    /**
     * Name of the system property specifying the pgx.conf file path
     */
    public static final String FILE_PATH_PROPERTY = "pgx_conf";

    /**
     * Name of the default pgx.conf file name
     */
    public static final String DEFAULT_FILE_NAME = "pgx.conf";

    private static final Logger LOG = LoggerFactory.getLogger(PgxConfig.class);
    private static final VirtualFileManager VFM = VirtualFileManagerFactory.getInstance();

    /**
     * Whether this is a local configuration or served as part of distributed deployment
     */
    protected boolean isSmConfig;

    /*
     * Whether this instance is the cluster leader, i.e. the first configured
     * hostname resolves to an address of this machine.
     */
    protected boolean isClusterLeader;

    protected RuntimeConfig runtimeConfig;

    /**
     * Loads from the pgx_conf system property first, then a pgx.conf resource, then pgx.conf in
     * the working directory.
     *
     * @return path to the pgx.conf file, or null if none is found
     * @throws IOException if a candidate path cannot be resolved
     */
    public static String getFilePath() throws IOException {
        // The system property path is returned without checking that it exists; the other two
        // candidates are returned only if they resolve to an existing file.
        String path;

        // system property "pgx_conf"
        if ((path = System.getProperty(FILE_PATH_PROPERTY)) != null) {
            return path;
        }

        // resource "res:/pgx.conf"
        path = "res:/" + DEFAULT_FILE_NAME;
        if (VFM.resolve(path, UserContext.SYSTEM_USER_CONTEXT).exists()) {
            return path;
        }

        // file ./pgx.conf
        path = DEFAULT_FILE_NAME;
        if (VFM.resolve(path, UserContext.SYSTEM_USER_CONTEXT).exists()) {
            return path;
        }

        // Null means no candidate exists. getInstance(String) treats a null name as a request for
        // the default configuration.
        return null;
    }

    /**
     * <p>
     * Creates a PgxConfig instance with the default configuration (empty JSON object).
     * </p>
     * <p>
     *
     * @return a PGX configuration with default values
     */
    public static PgxConfig getInstance() {
        try {
            // An empty JSON object yields default values, but environment overrides are still
            // merged in during parsing. The IOException is wrapped in IOError because this
            // signature declares no checked exception.
            return getInstance(ConfigJsonUtil.toJsonInputStream(Collections.emptyMap()), null);
        } catch (IOException e) {
            throw new IOError(e);
        }
    }

    /**
     * <p>
     * Creates an instance of a PGX configuration loading parameters from the
     * provided file name or from default configuration if no file path is
     * specified.
     * </p>
     *
     * @param configFileName PGX configuration file name
     * @return a PGX configuration with values loaded from a file
     * @throws IOError                  if file can't be opened
     */
    public static PgxConfig getInstance(final String configFileName) {
        if (configFileName != null) {
            // The stream is closed whether parsing returns or throws. Any IOException, including a
            // missing file, surfaces as IOError.
            try (InputStream fileInputStream = VFM.getInputStream(configFileName, false,
                    UserContext.SYSTEM_USER_CONTEXT)) {
                return getInstance(fileInputStream, null);
            } catch (IOException ex) {
                throw new IOError(ex);
            }
        }

        // A null file name gives the same result as the no-argument getInstance.
        return getInstance();
    }

    /**
     * <p>
     * Creates an instance with a PGX configuration parsed from a JSON input stream.
     * </p>
     * <p>
     *
     * @param input the input stream
     * @return a PGX configuration
     * @throws IOException in case of malformed input
     */
    public static PgxConfig getInstance(final InputStream input, String baseDir) throws IOException {
        // Rejects a null stream before parsing starts; baseDir may be null.
        if (input == null) {
            throw new NullPointerException();
        }

        return initPgxConfig(input, baseDir);
    }

    /**
     * True for wildcard and loopback addresses, or for any address bound to a local interface. A
     * SocketException while querying interfaces counts as not local instead of propagating.
     */
    private static boolean isLocalAddress(final InetAddress addr) {
        // Check if the address is a valid special local or loop back
        if (addr.isAnyLocalAddress() || addr.isLoopbackAddress()) {
            return true;
        }

        // Check if the address is defined on any interface
        try {
            return NetworkInterface.getByInetAddress(addr) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    private static PgxConfig initPgxConfig(final InputStream config, final String basePath)
            throws IOException {
        // Environment overrides are merged before the hostname check, so they can also switch the
        // configuration into distributed mode.
        Map<String, Object> rawConfigValues = ConfigParser.parseRaw(config);
        overwriteWithSystemProperties(rawConfigValues, basePath);

        // Distributed mode can either be set via hostnames or existing_hostnames
        String hostnamesKey = PgxConfig.Field.EXISTING_HOSTNAMES.toKey();
        // existing_hostnames takes precedence, and hostnames is read only when it is absent. The
        // normalized list is written back under whichever key was found.
        Object hostnames = rawConfigValues.get(hostnamesKey);
        if (hostnames == null) {
            hostnamesKey = PgxConfig.Field.HOSTNAMES.toKey();
            hostnames = rawConfigValues.get(hostnamesKey);
        }

        // Without either hostnames key the configuration is single-machine, and the leader flag
        // stays false.
        boolean isSmConfig = hostnames == null;
        boolean isClusterLeader = false;

        if (!isSmConfig) {
            List<String> listHostnames;

            // A single-element list also goes through the string parser, so ["a, b"] becomes [a,
            // b], while one plain hostname passes through unchanged.
            if (hostnames.getClass() == String.class) {
                // parse hostnames list in yaml configurations
                listHostnames = parseHostnameList((String) hostnames);
            } else if (hostnames instanceof List) {
                // hostnames configured as array in json format
                List<String> hostnameList = (List<String>) hostnames;
                if (hostnameList.size() == 1) {
                    // If the list has exactly one entry, it might be in the yaml format
                    listHostnames = parseHostnameList(hostnameList.get(0));
                } else {
                    // Plain list - assume actual hostname list
                    listHostnames = hostnameList;
                }
            } else {
                // Any other type, such as a number or a map, is rejected.
                throw new IllegalArgumentException(
                        ErrorMessages.getMessage("COULD_NOT_PARSE_HOSTNAME_LIST")
                );
            }

            // Put back into config
            rawConfigValues.put(hostnamesKey, listHostnames);

            // Leadership depends on the first hostname only. A name that cannot be resolved is
            // logged and aborts configuration loading.
            try {
                // Check if this node is the leader
                InetAddress leaderAddr = InetAddress.getByName(listHostnames.get(0));
                isClusterLeader = isLocalAddress(leaderAddr);
            } catch (UnknownHostException e) {
                LOG.warn("Could not resolve leader hostname: " + listHostnames.get(0), e);
                throw e;
            }
        }

        // Legacy scheduler fields are moved and strict mode is read from the raw map before parse,
        // so parsing sees only the nested scheduler layout.
        extractLegacyFjPoolConfig(rawConfigValues);
        boolean strict = isStrict(rawConfigValues);
        PgxConfig pgxConfig = PgxConfig.parse(rawConfigValues, strict, basePath);
        // The runtime config is derived once here, and the mode flags are set afterwards because
        // parse does not receive them.
        pgxConfig.runtimeConfig = pgxConfig.extractRuntimeConfig();
        pgxConfig.isSmConfig = isSmConfig;
        pgxConfig.isClusterLeader = isClusterLeader;
        return pgxConfig;
    }

    /**
     * Accepts "[a, b]" or "a, b". Brackets are blanked anywhere in the string, and each
     * comma-separated entry is trimmed, quoted and parsed as a JSON string array. For example, "[
     * host1 , host2 ]" becomes ["host1", "host2"].
     */
    private static List<String> parseHostnameList(String hostnamesStr) throws IOException {
        // trim brackets that come from yaml
        hostnamesStr = hostnamesStr.replace('[', ' ').replace(']', ' ').trim();
        // transform to a normal json list
        hostnamesStr = "[" + Arrays.stream(hostnamesStr.split(",")).map(host -> "\"" + host.trim() + "\"").collect(
                Collectors.joining(",")) + "]";
        // parse json list
        return Arrays.asList(ConfigJsonUtil.readValue(hostnamesStr, String[].class));

    }

    /**
     * Moves deprecated top-level scheduler fields into the basic scheduler config. If the new & old config is used
     * together an exception will be thrown. When only the old one is used, the field will be moved to the new location
     * in order to avoid code repetition.
     */
    private static void extractLegacyFjPoolConfig(Map<String, Object> raw) {
        // Copying into valueMap leaves the caller's nested map unchanged even when legacy fields
        // are added.
        String basicConfigKey = PgxConfig.Field.BASIC_SCHEDULER_CONFIG.toKey();
        /*
         * Additional layer of HashMap is needed here in order not to mutate the map stored under the basic scheduler
         * config key.
         */

        Map<String, Object> valueMap = new HashMap<>();
        // If the nested block exists, any top-level scheduler field is an error. Otherwise the
        // top-level fields are collected into a fresh map.
        boolean containsNewConfig = raw.containsKey(basicConfigKey);
        if (containsNewConfig) {
            // an environment override that the document lacks is a config object, not a map
            Object basicConfig = raw.get(basicConfigKey);
            valueMap.putAll(basicConfig instanceof AbstractConfig ? ((AbstractConfig) basicConfig).toRaw()
                    : (Map) basicConfig);
        }

        for (BasicSchedulerConfig.Field field : BasicSchedulerConfig.Field.values()) {
            String fieldKey = field.toKey();
            // Every scheduler key is removed from the top level, so legacy keys never reach the
            // parser in their old position.
            Object value = raw.remove(fieldKey);
            if (value != null) {
                if (containsNewConfig) {
                    throw new IllegalArgumentException(ErrorMessages.getMessage(
                            "DEPRECATED_CONFIG_USED_TOGETHER_WITH_UPDATED_CONFIG",
                                    new Object[] { fieldKey, basicConfigKey + "." + fieldKey }));
                }
                valueMap.put(fieldKey, value);
            }
        }

        // Nothing is written when neither form is present, so the key stays absent and defaults
        // apply.
        if (valueMap.size() != 0) {
            raw.put(basicConfigKey, valueMap);
        }
    }

    private static boolean isStrict(Map<String, Object> raw) {
        Object rawStrict = raw.get(PgxConfig.Field.STRICT_MODE.toKey());
        boolean strict;

        // Only an actual Boolean counts. A string such as "true", another type, or a missing key
        // falls back to the field default.
        if (rawStrict != null && rawStrict.getClass() == Boolean.class) {
            strict = (boolean) rawStrict;
        } else {
            strict = (boolean) PgxConfig.Field.STRICT_MODE.getDefaultVal();
        }
        return strict;
    }

    /**
     * Values read from the environment for any PgxConfig field are applied on top of the parsed
     * input.
     */
    private static void overwriteWithSystemProperties(Map<String, Object> raw, String basePath) {
        // get all config fields that can be overwritten
        readConfigFromEnvironment(basePath, null, PgxConfig.Field.values())
                .forEach((key, value) -> insertOverride(raw, key, value));
    }

    private static void insertOverride(Map<String, Object> raw, String key, Object newValue) {
        // A nested config override is merged field by field into an existing entry rather than
        // replacing it. Scalars, and nested configs with no existing entry, simply replace the raw
        // value.
        if (raw.containsKey(key) && (newValue instanceof AbstractConfig)) {
            Map<? extends ConfigField, Object> newValues = ((AbstractConfig) newValue).getValues();
            // merge two maps
            Object existingValue = raw.get(key);
            assert existingValue instanceof Map;
            Map originalMap = (Map) existingValue;
            LOG.trace("merging configuration {} into {}", newValues, originalMap);
            newValues.forEach((configField, value) -> mergeConfigValue(originalMap, configField, value));
            LOG.trace("result: {}", originalMap);
        } else {
            // override value
            raw.put(key, newValue);
        }
    }

    @SuppressWarnings({ "unchecked", "checkstyle:multiplestringliterals" })
    private static void mergeConfigValue(Map originalConfigMap, ConfigField configField, Object newValue) {
        // Map-typed fields are merged one level deeper with putAll: override keys win and other
        // keys survive. For example, {a:1, b:2} with override {b:3} gives {a:1, b:3}.
        if (configField.getType() == Map.class && originalConfigMap.containsKey(configField.toKey())) {
            assert newValue instanceof Map;
            Map mapWithOverrideValues = (Map) newValue;
            Object originalValue = originalConfigMap.get(configField.toKey());
            assert originalValue instanceof Map;
            Map originalMap = (Map) originalValue;
            LOG.trace("[config field '{}'] merging {} and {}", configField, originalMap, mapWithOverrideValues);
            originalMap.putAll(mapWithOverrideValues);
            LOG.trace("[config field '{}'] result: {}", configField, originalMap);
        } else {
            // configField value does not exist in original configuration => just put it
            originalConfigMap.put(configField.toKey(), newValue);
        }
    }

    /**
     * <p>
     * Creates an instance of a PGX configuration whose parameters are loaded from a JSON-formatted string.
     * </p>
     *
     * @param json JSON-formatted string representing the configuration fields
     * @return a PGX configuration
     * @throws IOException in case of malformed input
     */
    public static PgxConfig configFromJson(String json) throws IOException {
        // The string is encoded with the platform default charset, then follows the full
        // getInstance path, including overrides and hostname handling.
        try (InputStream is = IOUtils.toInputStream(json, Charset.defaultCharset())) {
            return PgxConfig.getInstance(is, null);
        }
    }

    /**
     * <p>
     * Creates an instance of a PGX configuration whose parameters are loaded from a map.
     * </p>
     *
     * @param configValues a map of fields to be put in the configuration
     * @return a PGX configuration
     * @throws IOException in case of exceptions while parsing the configuration
     * @see #configFromJson(String)
     * @see PgxConfig#getInstance(String)
     * @see #getInstance(String)
     */
    public static PgxConfig configFromMap(Map<PgxConfig.Field, Object> configValues) throws IOException {
        // Round-tripping through JSON makes map-built configs go through the same parsing as
        // files.
        return configFromJson(ConfigJsonUtil.toJson(configValues));
    }

    /**
     * <p>
     * Returns the runtime cluster configuration contained in this configuration object.
     * </p>
     *
     * @return the runtime cluster configuration
     */
    public synchronized RuntimeConfig getRuntimeConfig() {
        // Built lazily and cached under the instance lock. Instances created by initPgxConfig
        // already have it set.
        if (runtimeConfig == null) {
            runtimeConfig = extractRuntimeConfig();
        }
        return runtimeConfig;
    }

    RuntimeConfig extractRuntimeConfig() {
        Map<PgxConfig.Field, Object> pgxConfigValues = getValues();

        Map<RuntimeConfig.Field, Object> runtimeConfigValues = new HashMap<>();
        for (RuntimeConfig.Field field : RuntimeConfig.Field.values()) {
            // Every RuntimeConfig field needs a PgxConfig field with the same enum name; otherwise
            // valueOf throws IllegalArgumentException.
            PgxConfig.Field pgxConfigField = PgxConfig.Field.valueOf(field.name());
            runtimeConfigValues.put(field, pgxConfigValues.get(pgxConfigField));
        }

        return RuntimeConfig.getInstance(runtimeConfigValues);
    }

    /**
     * <p>
     * Returns the values of all fields of this configuration.
     * </p>
     *
     * @return the values of the fields
     */
    @Override
    public abstract Map<PgxConfig.Field, Object> getValues();

    public abstract String getUdfConfigDirectory();

    public abstract List<PreloadGraphConfig> getPreloadGraphs();

    public abstract List<AuthorizationLocationConfig> getFileLocations();

    /**
     * Returns the authorization configurations for all entities.
     *
     * @return the list of all authorization configurations
     */
    @Override
    public abstract List<AuthorizationEntityConfig> getAuthorization();

    public Map<String, AbstractAuthorizationEntityConfig.Permissions> getUserPermissionMapping() {
        return getPermissionMapping(AuthorizationEntityConfig::getPgxUser);
    }

    public Map<String, AbstractAuthorizationEntityConfig.Permissions> getRolePermissionMapping() {
        return getPermissionMapping(AuthorizationEntityConfig::getPgxRole);
    }

    /**
     * Maps each entity name returned by <code>entityGetter</code> to its permissions; duplicate entries are rejected.
     */
    private Map<String, AbstractAuthorizationEntityConfig.Permissions> getPermissionMapping(
            Function<AuthorizationEntityConfig, String> entityGetter) {
        Map<String, AbstractAuthorizationEntityConfig.Permissions> permissions = new HashMap<>();

        // Entries with no name for this kind are skipped. A name that appears in two entries
        // throws instead of merging their permissions.
        getAuthorization().stream().filter(item -> entityGetter.apply(item) != null).forEach(item -> {
            String entity = entityGetter.apply(item);
            if (permissions.containsKey(entity)) {
                throw new IllegalArgumentException(ErrorMessages.getMessage("AUTH_DUPLICATE_PERMISSION_ENTRY",
                        new Object[] { entity }));
            }

            permissions.put(entity, item.getAllPermissions());
        });

        return permissions;
    }

    /**
     * Validate pgx configuration, i.e. check that it is consistent.
     */
    @SuppressWarnings({ "unchecked" })
    @Override
    public void validate() {
        // Base checks run first. The authorization checks then reject permissions that refer to
        // unknown graphs or file locations.
        super.validate();
        validateAuthorizationConfig();
    }

    public boolean isDistConfig() {
        return !isSmConfig;
    }

    public boolean isSmConfig() {
        return isSmConfig;
    }

    /**
     * Whether this instance is the cluster leader. For local mode, this always returns true.
     */
    public boolean isClusterLeader() {
        return isSmConfig || (!isSmConfig && isClusterLeader);
    }

    /*
    ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
                                              AUTHORIZATION
    ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
     */

    private void validateAuthorizationConfig() {

        validateGraphAuthorizations();
        validateStorageAuthorizations();

    }

    private void validateGraphAuthorizations() {
        // Graph permissions may only name preloaded graphs, and this is checked for both users and
        // roles.
        Set<String> preloadedGraphs = getPreloadGraphs().stream().map(g -> g.getName()).collect(Collectors.toSet());
        if (LOG.isDebugEnabled()) {
            LOG.debug("preloaded graphs:");
            preloadedGraphs.forEach(graph -> LOG.debug("\t{}", graph));
        }
        validateGraphAuthorizations(preloadedGraphs, getUserPermissionMapping().values());
        validateGraphAuthorizations(preloadedGraphs, getRolePermissionMapping().values());
    }

    private void validateGraphAuthorizations(Set<String> preloadedGraphs,
                                             Collection<AbstractAuthorizationEntityConfig.Permissions> resourcePermissions) {
        // Throws on the first graph name that is not in the preload list.
        resourcePermissions.stream().map(AbstractAuthorizationEntityConfig.Permissions::getGraphPermissions)
                .flatMap(permissionMapping -> {
            return permissionMapping.keySet().stream();
        }).filter(graphName -> !preloadedGraphs.contains(graphName)).forEach(graphName -> {
            throw new IllegalArgumentException(ErrorMessages.getMessage("AUTH_UNKNOWN_PRELOADED_GRAPH",
                    new Object[] { graphName }));
        });
    }

    private void validateStorageAuthorizations() {
        // Storage permissions may only name configured file locations, and this is checked for
        // both users and roles.
        Set<String> storages = getFileLocations().stream().map(AuthorizationLocationConfig::getName)
                .collect(Collectors.toSet());

        validateStorageAuthorizations(storages, getUserPermissionMapping().values());
        validateStorageAuthorizations(storages, getRolePermissionMapping().values());
    }

    private void validateStorageAuthorizations(Set<String> storages,
                                               Collection<AbstractAuthorizationEntityConfig.Permissions> resourcePermissions) {
        // Throws on the first file location name that is not configured.
        resourcePermissions.stream().map(AbstractAuthorizationEntityConfig.Permissions::getStoragePermissions)
                .flatMap(permissionMapping -> {
            return permissionMapping.keySet().stream();
        }).filter(fileLocation -> !storages.contains(fileLocation)).forEach(fileLocation -> {
            throw new IllegalArgumentException(ErrorMessages.getMessage("AUTH_UNKNOWN_FILE_LOCATION",
                    new Object[] { fileLocation }));
        });
    }

}
