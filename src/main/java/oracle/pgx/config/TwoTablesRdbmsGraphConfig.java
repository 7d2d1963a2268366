/*
 * Declares the settings of a graph loaded from a nodes table and an edges table of a database,
 * covering connection details, table and column names, connection count, properties and loading,
 * as Field constants with types and defaults. getValues exposes the inherited values map under
 * Field keys, and each getter reads one field from it.
 */
package oracle.pgx.config;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A graph loaded from a nodes table and an edges table of a database.
 */
public class TwoTablesRdbmsGraphConfig extends AbstractTwoTablesRdbmsGraphConfig {

    @Getter
    @AllArgsConstructor
    public enum Field implements ConfigField {
        JDBC_URL(String.class, null),
        DATA_SOURCE_ID(String.class, null),
        USERNAME(String.class, null),
        PASSWORD(String.class, null),
        KEYSTORE_ALIAS(String.class, null),
        NODES_TABLE_NAME(String.class, null),
        EDGES_TABLE_NAME(String.class, null),
        /**
         * ID, SRC and DST are the defaults of the nodes key, source and destination column fields;
         * EDGES_KEY_COLUMN has none.
         */
        NODES_KEY_COLUMN(String.class, "ID"),
        EDGES_KEY_COLUMN(String.class, null),
        FROM_NID_COLUMN(String.class, "SRC"),
        TO_NID_COLUMN(String.class, "DST"),
        NODES_LABEL_COLUMN(String.class, null),
        EDGES_LABEL_COLUMN(String.class, null),
        NUM_CONNECTIONS(Integer.class, 2),
        VERTEX_PROPS(GraphPropertyConfig.class, List.of()),
        EDGE_PROPS(GraphPropertyConfig.class, List.of()),
        /**
         * The LoadingConfig default is one instance built when the enum initializes, so every use
         * of this default refers to the same object.
         */
        LOADING(LoadingConfig.class, new LoadingConfig());

        private final Class<?> type;
        private final Object defaultVal;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Map<Field, Object> getValues() {
        // The unchecked cast only narrows the key type of the inherited map; the map itself is
        // returned, not a copy.
        return (Map) values;
    }

    @Override
    public boolean hasDefaultValue(Field field) {
        // The cast makes the call resolve to the superclass overload that takes any ConfigField.
        return super.hasDefaultValue((ConfigField) field);
    }

    @Override
    public String getNodesTableName() {
        return get(Field.NODES_TABLE_NAME);
    }

    @Override
    public String getEdgesTableName() {
        return get(Field.EDGES_TABLE_NAME);
    }

    /**
     * @return the number of connections per machine
     */
    @Override
    public Integer getNumConnections() {
        return get(Field.NUM_CONNECTIONS);
    }

    @Override
    public String getJdbcUrl() {
        return get(Field.JDBC_URL);
    }

    @Override
    public String getDataSourceId() {
        return get(Field.DATA_SOURCE_ID);
    }

    @Override
    public String getUsername() {
        return get(Field.USERNAME);
    }

    @Override
    public String getKeystoreAlias() {
        return get(Field.KEYSTORE_ALIAS);
    }

    @Override
    public String getNodesKeyColumn() {
        return get(Field.NODES_KEY_COLUMN);
    }

    @Override
    public String getEdgesKeyColumn() {
        return get(Field.EDGES_KEY_COLUMN);
    }

    @Override
    public String getFromNidColumn() {
        return get(Field.FROM_NID_COLUMN);
    }

    @Override
    public String getToNidColumn() {
        return get(Field.TO_NID_COLUMN);
    }

    @Override
    public String getNodesLabelColumn() {
        return get(Field.NODES_LABEL_COLUMN);
    }

    @Override
    public String getEdgesLabelColumn() {
        return get(Field.EDGES_LABEL_COLUMN);
    }
}
