package oracle.pgx.graphviz.driver;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import oracle.pgql.lang.PgqlException;
import oracle.pgx.graphviz.driver.exception.VisualizationException;
import oracle.pgx.graphviz.driver.expandGraph.ExpandTemplate;
import oracle.pgx.graphviz.formatter.EnhancedResultSet;
import oracle.pgx.graphviz.formatter.Result;

/**
 *
 * The Driver interface defines the method that a driver implementation must
 * support in so that the Graphviz webservice can interact with it.
 */
public interface Driver extends AutoCloseable {

    /**
     * Key under which the session id is stored in the properties map passed to every driver call.
     */
    String SESSION_ID_PROPERTY = "graphviz.driver.session";
    String ACCESS_TOKEN_PROPERTY = "graphviz.driver.access-token";
    String STICKY_COOKIE_PROPERTY = "graphviz.driver.sticky-cookie";
    String THREAD_POOL_SIZE = "graphviz.driver.thread_pool_size";

    String PARALLELISM_PROPERTY = "parallelism";
    String THREADS_PER_TASK = "threads_per_task";
    String SESSION_IS_PROVIDED = "provided-externally";
    /**
     * Block-comment prefix with a trailing space, so it can be put directly in front of a query
     * string without merging with the query's first token.
     */
    String ALLOW_REFERENCING_ALL_PROPS = "/*ALLOW_REFERENCING_ANY_PROPERTY*/ ";

    /**
     * Name of the client-side cookie that carries the sticky-instance value; it is distinct from
     * the STICKY_COOKIE_PROPERTY map key.
     */
    String CLIENT_STICKY_COOKIE_IDENTIFIER = "PGX_INSTANCE_STICKY_COOKIE";

    String ENHANCER = "enhancer";
    String ENHANCEMENT = "enhancement";
    String ORIGINAL_HEADER = "original_header";
    String QUERY_ENHANCER = "query_enhancer";
    String OPTIONS_ATTRIBUTE = "options";

    /**
     * Authenticates the caller and builds the HTTP response itself, so an implementation decides
     * the status, headers and cookies sent back to the client.
     */
    Response login(HttpServletRequest req, Map<String, Object> props, String graphName, String schema, String jwtToken)
        throws IOException, LoginException;

    /**
     * Create a new session.
     *
     * @param graphName
     *            the graph name
     * @param properties
     *            the session properties
     * @return the session id
     */
    String createSession(String graphName, Map<String, Object> properties);

    /**
     * Destroy a session.
     *
     * @param sessionId
     *            the session state id obtained using the
     *            {@link #createSession(String, Map)} method
     * @param properties
     *            the session properties
     * @throws LoginException
     * @throws SQLException
     */
    void destroySession(String sessionId, Map<String, Object> properties) throws LoginException, SQLException;

    /**
     * Runs a PGQL query and returns the matches.
     *
     * @param pgqlQuery
     *            the PGQL query
     * @param sessionGraphName
     *            the graph name of the session
     * @param graphName
     *            the graph on which the query should be matched
     * @param properties
     *            the request properties
     *
     * @return the matches
     * @throws PgqlException
     * @throws SQLException
     */
    EnhancedResultSet query(@Nonnull String pgqlQuery, String sessionGraphName, @Nullable String graphName,
        Map<String, Object> properties) throws PgqlException, SQLException;

    /**
     * Runs a PGQL modify query on a graph and returns the modified graph name
     * wrapped in a JSON object.
     *
     * @param pgqlQuery
     *            the PGQL modify query
     * @param graphName
     *            the graph on which the query should be matched
     * @param properties
     *            the request properties
     *
     * @return the modified graph wrapped in a JSON object.
     * @throws PgqlException
     * @throws SQLException
     */
    String modify(@Nonnull String pgqlQuery, String graphName, Map<String, Object> properties)
        throws PgqlException, SQLException;

    /**
     * Runs a PGQL query that creates one or multiple graphs.
     *
     * @param pgqlQuery
     *            the PGQL query
     * @param properties
     *            the request properties
     *
     * @return String as JSON object
     * @throws PgqlException
     * @throws SQLException
     */
    default String create(@Nonnull String pgqlQuery,
        Map<String, Object> properties) throws PgqlException, SQLException {
        // By default, graph creation is not supported. A driver for an engine that can create
        // graphs must override this, and callers must expect this unchecked exception.
        throw new UnsupportedOperationException();
    }

    /**
     * Runs a PGQL query that drops graphs.
     *
     * @param pgqlQuery
     *            the PGQL query
     * @param properties
     *            the request properties
     *
     * @return String as JSON object
     * @throws PgqlException
     * @throws SQLException
     */
    default String drop(@Nonnull String pgqlQuery,
        Map<String, Object> properties) throws PgqlException, SQLException {
        // By default, dropping graphs is not supported. A driver that can drop graphs must
        // override this, and callers must expect this unchecked exception.
        throw new UnsupportedOperationException();
    }

    /**
     * Provides a list of the names of all graphs in the currently opened
     * session.
     *
     * @param properties
     *            the request properties
     * @return the graph names
     * @throws SQLException
     * @throws PgqlException
     */
    Collection<GraphName> getGraphs(Map<String, Object> properties) throws SQLException, PgqlException;

    /**
     * Returns the graph information of the specified graph.
     *
     * @param schema
     *            the graph schema or null
     * @param graphName
     *            the graph name
     * @param properties
     *            the request properties
     * @return The graph schema of the requested graph
     * @throws SQLException
     * @throws PgqlException
     */
    @Nonnull
    GraphInformation getGraph(@Nullable String schema, @Nonnull String graphName, Map<String, Object> properties)
        throws SQLException, PgqlException;

    /**
     * Determines whether or not this implementation supports directed edges.
     */
    default boolean isDirectedSupported() {
        // Defaults to true. A driver for an engine that only has undirected edges overrides this
        // to return false.
        return true;
    }

    /**
     * Some graph engines may not support multiple iterations.
     */
    default boolean supportsMultipleIterations() {
        // Defaults to true. A driver whose results can be walked only once overrides this to
        // return false.
        return true;
    }

    /**
     * Execute the given pgql query and return execution result. Should be run
     * synchronously.
     *
     * @param query
     * @param sessionGraphName
     * @param resultFormat
     * @param properties
     *            the request properties
     * @throws SQLException
     * @throws PgqlException
     * @throws IOException
     */
    Optional<Result> execute(String query, String sessionGraphName, String resultFormat, Map<String, Object> properties)
        throws PgqlException, SQLException, IOException;

    /**
     * Execute the given pgql query and return execution result. Should be run
     * asynchronously.
     *
     * @param query
     * @param sessionGraphName
     * @param resultFormat
     * @param properties
     *            the request properties
     * @throws SQLException
     * @throws PgqlException
     * @throws IOException
     */
    Future<Optional<Result>> executeAsync(String query, String sessionGraphName, String resultFormat,
        Map<String, Object> properties) throws PgqlException, SQLException, IOException;

    /**
     * Create a cursor wrapper for the given pgql query. Should wrap the cursor
     * according to what kind of result is expected. Should be run
     * synchronously.
     *
     * @param query
     * @param sessionGraphName
     * @param properties
     *            the request properties
     * @throws SQLException
     */
    CursorWrapper createCursorWrapper(String query, String sessionGraphName, Map<String, Object> properties)
        throws SQLException;

    /**
     * Create a cursor wrapper for the given pgql query. Should wrap the cursor
     * according to what kind of result is expected. Should be run
     * asynchronously.
     *
     * @param query
     * @param sessionGraphName
     * @param properties
     *            the request properties
     * @throws SQLException
     */
    Future<CursorWrapper> createCursorWrapperAsync(String query, String sessionGraphName, Map<String, Object> properties)
        throws SQLException;

    /**
     * Takes the request properties like every other call, so a driver can resolve the session and
     * connection before reading the version.
     */
    String getVersion(Map<String, Object> properties) throws SQLException;

    /**
     * Returns a raw Map, so its keys and value types are set by each implementation, not by this
     * interface.
     */
    Map getGraphSchema(String sessionGraphName, String graphName, Map<String, Object> properties) throws SQLException;

    /**
     * Expand the given vertices in a neighbors graph with the given depth.
     *
     * @param graphName
     *            The name of the neighbors graph that will be expanded.
     * @param vertexIds
     *            Vertex IDs to be used in different purposes. For example,
     *            thanks to them we can expand in the inside or selecting all
     *            the neighbors from the already existent ones.
     * @param depth
     *            The depth of expansion.
     * @param expansion
     *            A Map containing the following keys: - 'label': the label for
     *            the edges required to expand - 'start': 'source' for outbound,
     *            'destination' for inbound - 'limit': maximum number of
     *            neighbors per vertex - 'filters': the filters for edges when
     *            expanding
     * @param properties
     *            the request properties
     *
     * @return A String of the expanded neighbor graph.
     *
     * @throws VisualizationException
     *             when there was an error expanding the neighbors graph.
     */
    String expandGraph(String graphName, String[] vertexIds, int depth, Map<String, String> expansion,
        Map<String, Object> properties) throws VisualizationException;

    /**
     * Does the same expansion as expandGraph, but driven by an expansion
     * template.
     *
     * @param graphName
     * @param vertexIds
     * @param template
     * @param expansion
     * @param properties
     *            the request properties
     * @throws VisualizationException
     *             when there was an error expanding the neighbors graph.
     */
    String smartExpandGraph(String graphName, String[] vertexIds, ExpandTemplate template,
        Map<String, String> expansion, Map<String, Object> properties) throws VisualizationException;

}
