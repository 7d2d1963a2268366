package oracle.pgx.config;

/**
 * A graph loaded from a nodes table and an edges table: the columns of the two tables.
 */
public interface TwoTablesGraphConfig {

    ConfigBuilder<?, ?> toGraphConfigBuilder();

    boolean supportsVectorProperties();

    String getNodesKeyColumn();

    String getEdgesKeyColumn();

    String getFromNidColumn();

    String getToNidColumn();

    String getNodesLabelColumn();

    String getEdgesLabelColumn();

    boolean hasEdgeKeys();
}
