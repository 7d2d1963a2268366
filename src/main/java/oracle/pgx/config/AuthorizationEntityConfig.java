/*
 * Holds one authorization entry, a user or role name plus a list of permission entries, and
 * regroups that list into grants by graph and by file location.
 */
package oracle.pgx.config;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The permissions of one user or role.
 */
public class AuthorizationEntityConfig extends AbstractAuthorizationEntityConfig {

    /**
     * Lombok generates getType, getDefaultVal and the two-argument constructor, which is how each
     * constant implements ConfigField.
     */
    @Getter
    @AllArgsConstructor
    public enum Field implements ConfigField {
        PGX_USER(String.class, null),
        PGX_ROLE(String.class, null),
        /**
         * The type is the element type, so each list entry is converted to a Map; the empty-list
         * default makes the loop below run zero times when unset.
         */
        PGX_PERMISSIONS(Map.class, List.of());

        private final Class<?> type;
        private final Object defaultVal;
    }

    public String getPgxUser() {
        return get(Field.PGX_USER);
    }

    public String getPgxRole() {
        return get(Field.PGX_ROLE);
    }

    /**
     * Each permission entry is {@code {"preloaded_graph" or "file_location": name, "grant": grant}}.
     */
    public Permissions getAllPermissions() {
        Permissions permissions = new Permissions();
        for (Map<String, String> entry : this.<List<Map<String, String>>>get(Field.PGX_PERMISSIONS)) {
            String grant = entry.get("grant");
            // An entry with both names adds the grant to both maps; a repeated name keeps its last
            // grant, and a missing grant is stored as null.
            if (entry.containsKey("preloaded_graph")) {
                permissions.graphPermissions.put(entry.get("preloaded_graph"), grant);
            }
            if (entry.containsKey("file_location")) {
                permissions.storagePermissions.put(entry.get("file_location"), grant);
            }
        }
        return permissions;
    }
}
