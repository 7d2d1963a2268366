package oracle.pgx.config;

/**
 * A field of a config: its key in the JSON document, its type and its default value. A field whose
 * value is a list has the type of the list's elements.
 */
public interface ConfigField {

    String name();

    Class<?> getType();

    Object getDefaultVal();

    /**
     * The key is the field name in lower snake case, e.g. "jdbc_url" for JDBC_URL.
     */
    default String toKey() {
        return name().toLowerCase();
    }
}
