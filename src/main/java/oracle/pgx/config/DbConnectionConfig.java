package oracle.pgx.config;

/**
 * How to connect to the database a graph is loaded from: a JDBC URL with user name and password
 * (or the alias of the password in a keystore), or the id of a data source.
 */
public interface DbConnectionConfig {

    String getJdbcUrl();

    String getDataSourceId();

    String getUsername();

    String getKeystoreAlias();
}
