package oracle.pgx.config;

import java.util.Objects;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.NameValidator;

/**
 * Configuration class for a graph loaded from a pair of tables, called the "nodes" table and edges table.
 * <p>
 */
@SuppressWarnings("checkstyle:MultipleStringLiterals")
public abstract class AbstractTwoTablesRdbmsGraphConfig extends GraphConfig implements TwoTablesGraphConfig, DbConnectionConfig {

    @Override
    public TwoTablesRdbmsGraphConfigBuilder toGraphConfigBuilder() {
        // The cast requires every concrete subclass to also be a TwoTablesRdbmsGraphConfig;
        // otherwise it throws ClassCastException.
        return new TwoTablesRdbmsGraphConfigBuilder().copyFrom((TwoTablesRdbmsGraphConfig) this);
    }

    @Override
    public boolean supportsVectorProperties() {
        return false;
    }


    /**
     * At least one table must be set, and the table that exists must not be skipped, because that
     * would load nothing.
     */
    private void validateEmptyGraph() {
        if (!hasNodesTable() && !hasEdgesTable()) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("TABLE_NAMES_NOT_SET"));
        }

        // skipEdgeLoading is also true when there is no edges table, so this rejects a nodes-less
        // config whose edges cannot load either.
        if (!hasNodesTable() && skipEdgeLoading()) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("CANNOT_SKIP_BOTH_EDGES_VERTICES"));
        }

        // Mirror case: without an edges table, vertices must load.
        if (!hasEdgesTable() && skipVertexLoading()) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("CANNOT_SKIP_BOTH_EDGES_VERTICES"));
        }
    }

    private String getPassword() {
        return (String) getValues().get(TwoTablesRdbmsGraphConfig.Field.PASSWORD);
    }

    /**
     * These checks apply only when a JDBC URL is set. The URL excludes a data source id, needs a
     * password or keystore alias, and must start with the thin-driver prefix in any letter case.
     */
    private void validateJdbcUrl() {
        if (getJdbcUrl() == null) {
            return;
        }

        if (getDataSourceId() != null) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("DATA_SOURCE_ID_CANNOT_BE_COMBINED_WITH_JDBC"));
        }

        if (getPassword() == null && getKeystoreAlias() == null) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("KEYSTORE_OR_PWD_REQUIRED"));
        }

        if (!getJdbcUrl().toLowerCase().startsWith("jdbc:oracle:thin:")) {
            throw new IllegalArgumentException(
                    ErrorMessages.getMessage("INVALID_JDBC_URI", getJdbcUrl()));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AbstractTwoTablesRdbmsGraphConfig that = (AbstractTwoTablesRdbmsGraphConfig) o;

        if (!super.equals(that)) {
            return false;
        }
        if (!Objects.equals(getJdbcUrl(), that.getJdbcUrl())) {
            return false;
        }
        if (!Objects.equals(getUsername(), that.getUsername())) {
            return false;
        }
        if (!Objects.equals(getKeystoreAlias(), that.getKeystoreAlias())) {
            return false;
        }
        if (!Objects.equals(getNodesTableName(), that.getNodesTableName())) {
            return false;
        }
        if (!Objects.equals(getNodesKeyColumn(), that.getNodesKeyColumn())) {
            return false;
        }
        if (!Objects.equals(getEdgesTableName(), that.getEdgesTableName())) {
            return false;
        }
        if (!Objects.equals(getEdgesKeyColumn(), that.getEdgesKeyColumn())) {
            return false;
        }
        if (!Objects.equals(getToNidColumn(), that.getToNidColumn())) {
            return false;
        }
        return Objects.equals(getFromNidColumn(), that.getFromNidColumn());
    }

    @Override
    public int hashCode() {
        // Component hashes are summed, and null components contribute nothing.
        int hash = super.hashCode();

        if (getJdbcUrl() != null) {
            hash += getJdbcUrl().hashCode();
        }

        if (getUsername() != null) {
            hash += getUsername().hashCode();
        }

        if (getKeystoreAlias() != null) {
            hash += getKeystoreAlias().hashCode();
        }

        // here "has" is true means a non-null table name
        if (hasNodesTable()) {
            hash += getNodesTableName().hashCode();
        }

        if (getNodesKeyColumn() != null) {
            hash += getNodesKeyColumn().hashCode();
        }

        if (hasEdgesTable()) {
            hash += getEdgesTableName().hashCode();
        }

        if (hasEdgeKeys()) {
            hash += getEdgesKeyColumn().hashCode();
        }

        if (getToNidColumn() != null) {
            hash += getToNidColumn().hashCode();
        }

        if (getFromNidColumn() != null) {
            hash += getFromNidColumn().hashCode();
        }

        return hash;
    }

    @Override
    protected void validate() {
        super.validate();

        // Connection settings are checked first, then table presence, then every table, column and
        // property name.
        validateJdbcUrl();
        validateEmptyGraph();

        NameValidator.validate(getNodesTableName(), getEdgesTableName());
        NameValidator.validate(getNodesKeyColumn(), getEdgesKeyColumn(),
                getFromNidColumn(), getToNidColumn());
        NameValidator.validate(getNodesLabelColumn(), getEdgesLabelColumn());

        for (GraphPropertyConfig prop : getEdgeProps()) {
            NameValidator.validate(prop.getName());
        }

        for (GraphPropertyConfig prop : getVertexProps()) {
            NameValidator.validate(prop.getName());
        }
    }

    @Override
    public String getName() {
        // When one table is missing, its part is rendered as "null", so nodes table V alone gives
        // "V_null".
        return getNodesTableName() + "_" + getEdgesTableName();
    }

    /**
     * Returns the name of the nodes table.
     *
     * @return the name of the nodes table
     */
    public abstract String getNodesTableName();

    /**
     * Returns the name of the edges table.
     *
     * @return the name of the edges table
     */
    public abstract String getEdgesTableName();

    /**
     * Returns the number of concurrent database connections to use for graph loading.
     *
     * @return the number of connections
     */
    public abstract Integer getNumConnections();

    /**
     * Returns whether the config uses the default value for the given field.
     *
     * @param field the field to check
     * @return whether the config uses the default value for the given field
     */
    public abstract boolean hasDefaultValue(TwoTablesRdbmsGraphConfig.Field field);

    /**
     * <p>
     * Returns the delimiter used to split label values.
     * </p>
     *
     * @return the delimiter of label values
     */
    public String getLabelValueDelimiter() {
        return getLoading().getPropertyValueDelimiter();
    }

    /**
     * <p>
     * Checks if the graph configuration has a nodes table or not.
     * </p>
     *
     * @return true if the configuration has a nodes table, false otherwise
     */
    public boolean hasNodesTable() {
        return getNodesTableName() != null;
    }

    /**
     * <p>
     * Checks if the graph configuration has an edges table or not.
     * </p>
     *
     * @return true if the configuration has an edges table, false other
     */
    public boolean hasEdgesTable() {
        return getEdgesTableName() != null;
    }

    /**
     * <p>
     * Checks if the graph configuration has keys for edges or not.
     * </p>
     *
     * @return true if the configuration has keys for edges, false other
     */
    @Override
    public boolean hasEdgeKeys() {
        return getEdgesKeyColumn() != null;
    }

    @Override
    public boolean skipVertexLoading() {
        // A missing nodes table forces vertex loading to be skipped, whatever the loading settings
        // say.
        return super.skipVertexLoading() || !hasNodesTable();
    }

    @Override
    public boolean skipEdgeLoading() {
        return super.skipEdgeLoading() || !hasEdgesTable();
    }

    /**
     * <p>
     * Returns the number of concurrent database connections to use in a distributed environment for graph loading.
     * If the number of connections is left at its default, the given total is returned; otherwise the configured
     * number is multiplied by the machine count.
     * </p>
     *
     * @param machineCount                   the number of machines in your cluster
     * @param defaultNumConnectionsTotal the number of total concurrent connections to use
     * @return the number of concurrent connections
     */
    public Integer getNumConnections(int machineCount, int defaultNumConnectionsTotal) {
        // At the default, the caller's total is used as given. An explicit value counts per
        // machine, so 4 connections on 3 machines gives 12.
        if (hasDefaultValue(TwoTablesRdbmsGraphConfig.Field.NUM_CONNECTIONS)) {
            return defaultNumConnectionsTotal;
        } else {
            return getNumConnections() * machineCount;
        }
    }

}
