package oracle.pgx.config;

import oracle.pgx.config.TwoTablesRdbmsGraphConfig.Field;

/**
 * Builds a two-tables database graph config; build() validates it.
 */
public class TwoTablesRdbmsGraphConfigBuilder
        extends ConfigBuilder<TwoTablesRdbmsGraphConfig, TwoTablesRdbmsGraphConfigBuilder> {

    public TwoTablesRdbmsGraphConfigBuilder() {
        super(TwoTablesRdbmsGraphConfig.class);
    }

    public TwoTablesRdbmsGraphConfigBuilder copyFrom(TwoTablesRdbmsGraphConfig config) {
        config.getValues().forEach(this::set);
        return this;
    }

    public TwoTablesRdbmsGraphConfigBuilder setJdbcUrl(String jdbcUrl) {
        return set(Field.JDBC_URL, jdbcUrl);
    }

    public TwoTablesRdbmsGraphConfigBuilder setDataSourceId(String dataSourceId) {
        return set(Field.DATA_SOURCE_ID, dataSourceId);
    }

    public TwoTablesRdbmsGraphConfigBuilder setUsername(String username) {
        return set(Field.USERNAME, username);
    }

    public TwoTablesRdbmsGraphConfigBuilder setPassword(String password) {
        return set(Field.PASSWORD, password);
    }

    public TwoTablesRdbmsGraphConfigBuilder setKeystoreAlias(String keystoreAlias) {
        return set(Field.KEYSTORE_ALIAS, keystoreAlias);
    }

    public TwoTablesRdbmsGraphConfigBuilder setNodesTableName(String nodesTableName) {
        return set(Field.NODES_TABLE_NAME, nodesTableName);
    }

    public TwoTablesRdbmsGraphConfigBuilder setEdgesTableName(String edgesTableName) {
        return set(Field.EDGES_TABLE_NAME, edgesTableName);
    }

    public TwoTablesRdbmsGraphConfigBuilder setNumConnections(int numConnections) {
        return set(Field.NUM_CONNECTIONS, numConnections);
    }

    @Override
    public TwoTablesRdbmsGraphConfig build() {
        TwoTablesRdbmsGraphConfig config = super.build();
        config.validate();
        return config;
    }
}
