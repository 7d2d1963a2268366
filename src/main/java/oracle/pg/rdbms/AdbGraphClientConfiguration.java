/*
 * Holds the settings a graph client needs to reach a cloud database's graph services: endpoint,
 * credentials, OCIDs, HTTP client, token-refresh and job-polling timing, API versions and optional
 * base URL overrides, set through a Lombok builder with defaults. fromCredentials opens a JDBC
 * connection and passes it to fromConnection, which reads cloud identity details from v$pdbs and
 * has buildEndpoint turn the service name and public domain into an https endpoint. The
 * create*BaseURI methods then derive each service's URI from either an override URL or the
 * endpoint plus a fixed path.
 */
package oracle.pg.rdbms;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.Getter;
import oracle.pg.rdbms.exception.GraphClientException;
import oracle.pg.rdbms.internal.UriUtils;
import org.apache.commons.lang3.StringUtils;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Builder
public class AdbGraphClientConfiguration {
    private static final Logger log = LoggerFactory.getLogger(AdbGraphClientConfiguration.class);

    /**
     * Reads the database name, public domain and tenancy and database OCIDs from the
     * cloud_identity JSON column, and the session's service name from userenv; fromConnection uses
     * only the first row returned.
     */
    private static final String GET_CONNECTION_DETAILS_QUERY = new StringBuilder()
        .append("select ")
        .append("json_value(cloud_identity,'$.DATABASE_NAME') as database_name, ")
        .append("sys_context('userenv','service_name') as service_name, ")
        .append("json_value(cloud_identity,'$.PUBLIC_DOMAIN_NAME') as public_domain_name, ")
        .append("json_value(cloud_identity,'$.TENANT_OCID') as tenant_ocid, ")
        .append("json_value(cloud_identity,'$.DATABASE_OCID') as database_ocid ")
        .append("from v$pdbs")
        .toString();

    /**
     * Host fragments used by buildEndpoint to strip the service-name suffix and swap the public
     * domain.
     */
    private static final String HTTPS = "https://";
    private static final String ORACLECLOUD_COM = "oraclecloud.com";
    private static final String ORACLECLOUDAPPS_COM = "oraclecloudapps.com";
    private static final String ADB_ORACLECLOUD_COM = "adb.oraclecloud.com";

    public static final TimeUnit DEFAULT_REFRESH_TIME_BEFORE_TOKEN_EXPIRY_TIME_UNIT = TimeUnit.SECONDS;
    private static final long DEFAULT_JOB_POLL_INTERVAL = 1_000L;
    private static final TimeUnit DEFAULT_JOB_POLL_INTERVAL_TIME_UNIT = TimeUnit.MILLISECONDS;
    private static final String DEFAULT_GRAPH_STUDIO_API_VERSION = "20231114";
    private static final String DEFAULT_DATA_STUDIO_API_VERSION = "20230913";

    private String endpoint;
    @Deprecated
    private String tenant;
    private String database;
    private String username;
    private String password;
    private String tenancyOcid;
    private String databaseOcid;
    @Deprecated
    @Builder.Default
    private String cloudDatabaseName = null;
    @Builder.Default
    private HttpClient httpClient = HttpClients.createDefault();
    /**
     * The default 30 * 60 is read in the default unit of seconds, so refresh happens 1800 seconds,
     * i.e. 30 minutes, before expiry.
     */
    @Builder.Default
    private int refreshTimeBeforeTokenExpiry = 30 * 60;
    @Builder.Default
    private TimeUnit refreshTimeBeforeTokenExpiryTimeUnit = DEFAULT_REFRESH_TIME_BEFORE_TOKEN_EXPIRY_TIME_UNIT;
    @Builder.Default
    private ExecutorService executorService = null;
    @Builder.Default
    private long jobPollInterval = DEFAULT_JOB_POLL_INTERVAL;
    @Builder.Default
    private TimeUnit jobPollIntervalTimeUnit = DEFAULT_JOB_POLL_INTERVAL_TIME_UNIT;
    @Builder.Default
    private String graphStudioApiVersion = DEFAULT_GRAPH_STUDIO_API_VERSION;
    @Builder.Default
    private String dataStudioApiVersion = DEFAULT_DATA_STUDIO_API_VERSION;
    /**
     * When any of these three base URLs is set, createBaseURI uses it verbatim instead of
     * appending the service path to the endpoint.
     */
    @Builder.Default
    private String brokerBaseUrl = null;
    @Builder.Default
    private String pgxBaseUrl = null;
    @Builder.Default
    private String graphStudioBaseUrl = null;

    public URI createBrokerBaseURI() {
        return createBaseURI(brokerBaseUrl, "/broker/pdbcs");
    }

    public URI createPgxBaseURI() {
        return createBaseURI(pgxBaseUrl, "/graph/pgx");
    }

    public URI createGraphStudioBaseURI() {
        return createBaseURI(graphStudioBaseUrl, "/graphstudio");
    }

    /**
     * An override URL is parsed as given, with no path added; otherwise the path is appended to
     * the endpoint through UriUtils. A malformed URL in either case is wrapped in a
     * GraphClientException.
     */
    private URI createBaseURI(String overwriteUrl, String path) {
        try {
            if (overwriteUrl != null) {
                return new URI(overwriteUrl);
            } else {
                return UriUtils.appendPath(new URI(this.endpoint), path);
            }
        } catch (URISyntaxException e) {
            throw new GraphClientException("invalid URL given", null, e);
        }
    }

    static final String buildEndpoint(String serviceName, String publicDomainName) {
        if (StringUtils.isEmpty(serviceName) || StringUtils.isEmpty(publicDomainName)) {
            throw new IllegalArgumentException("Unable to fetch connection details", null);
        } else {
            // drop the last '_'-separated part of the service name
            String[] serviceNameParsed = serviceName.split("_");
            serviceNameParsed = Arrays.copyOf(serviceNameParsed, serviceNameParsed.length - 1);
            serviceName = "";
            // Only the first part is followed by '-', and every later part by '_', giving
            // tenancy-dbinstance_pdb.
            boolean isTenancy = true;
            for (String s: serviceNameParsed) {
                // restore _ deliminator
                serviceName += s + (isTenancy ? "-" : "_");
                isTenancy = false;
            }
            // Removes the separator left after the final part.
            serviceName = serviceName.substring(0, serviceName.length() - 1);
            // serviceName is now tenancy-dbinstance_pdb
            return HTTPS + serviceName.replace("." + ADB_ORACLECLOUD_COM, "") +
                "." + publicDomainName.replace(ORACLECLOUD_COM, ORACLECLOUDAPPS_COM) + "/";
        }
    }

    /**
     * The caller keeps ownership of the connection: try-with-resources closes only the statement
     * and result set.
     */
    public static AdbGraphClientConfiguration fromConnection(Connection connection, String password) {
        if (connection == null) {
            throw new IllegalArgumentException("Please provide a connection");
        } else if (StringUtils.isEmpty(password)) {
            throw new IllegalArgumentException("Please provide a password");
        }

        String username = null;
        String databaseName = null;
        String serviceName = null;
        String publicDomainName = null;
        String tenancyOcid = null;
        String databaseOcid = null;
        String endpoint = null;
        AdbGraphClientConfiguration config;

        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(GET_CONNECTION_DETAILS_QUERY);
        ) {
            // The username comes from the connection metadata, because this factory is given no
            // username.
            username = connection.getMetaData().getUserName();

            if (rs.next()) {
                // Get common values
                databaseName = rs.getString("database_name");
                serviceName = rs.getString("service_name");
                publicDomainName = rs.getString("public_domain_name");
                tenancyOcid = rs.getString("tenant_ocid");
                databaseOcid = rs.getString("database_ocid");
                // An empty service name or domain makes buildEndpoint throw
                // IllegalArgumentException, which passes through because only SQLException is
                // caught here.
                endpoint = buildEndpoint(serviceName, publicDomainName);
            } else {
                throw new GraphClientException("Unable to fetch connection details. Querying V$PDBS did not return any result", null);
            }

            // Every field not set here keeps its builder default, including the HTTP client and
            // the API versions.
            config = AdbGraphClientConfiguration.builder()
                .tenancyOcid(tenancyOcid)
                .databaseOcid(databaseOcid)
                .database(databaseName)
                .username(username)
                .password(password)
                .endpoint(endpoint)
                .build();
        } catch (SQLException e) {
            throw new GraphClientException("Unable to build the configuration from connection", null, e);
        }
        return config;
    }

    /**
     * All three arguments must be non-empty before a connection is attempted.
     */
    public static AdbGraphClientConfiguration fromCredentials(String jdbcUrl, String username, String password) {
        if (StringUtils.isEmpty(jdbcUrl)) {
            throw new IllegalArgumentException("Please provide a jdbc url");
        } else if (StringUtils.isEmpty(username)) {
            throw new IllegalArgumentException("Please provide a username");
        } else if (StringUtils.isEmpty(password)) {
            throw new IllegalArgumentException("Please provide a password");
        }

        // The connection is closed once fromConnection returns, because the resulting
        // configuration holds only the values copied out of it.
        try (Connection connection = DriverManager.getConnection(jdbcUrl, username, password)) {
            return fromConnection(connection, password);
        } catch (SQLException e) {
            throw new GraphClientException("Unable to build the configuration from connection details", null, e);
        }
    }
}
