package oracle.pgx.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the authorization entry of a user or role.
 */
public abstract class AbstractAuthorizationEntityConfig extends AbstractConfig {

    /**
     * Grants by graph name and by file location name.
     */
    public static final class Permissions {
        final Map<String, String> graphPermissions = new HashMap<>();
        final Map<String, String> storagePermissions = new HashMap<>();

        public Map<String, String> getGraphPermissions() {
            return graphPermissions;
        }

        public Map<String, String> getStoragePermissions() {
            return storagePermissions;
        }
    }
}
