/*
 * Serves the visualization service against a graph engine ServerInstance: each request names its
 * session through the properties map, session() looks it up and fails when absent, and queries,
 * graph listings, graph descriptions and expansions then run in that session. Sessions are created
 * and closed here through the instance, and PgxVisualization carries expansion requests. Engine
 * failures during queries, listings and graph lookups become PgqlException.
 */
package oracle.pgx.graphviz.driver;

import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import oracle.graphviz.pgql.AbstractPgqlDriver;
import oracle.pgql.lang.PgqlException;
import oracle.pgx.api.Namespace;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxSession;
import oracle.pgx.api.ServerInstance;
import oracle.pgx.graphviz.driver.exception.VisualizationException;
import oracle.pgx.graphviz.driver.expandGraph.ExpandTemplate;
import oracle.pgx.graphviz.formatter.EnhancedResultSet;
import oracle.pgx.graphviz.library.QueryEnhancer;

/**
 * Driver of the visualization service for the graph engine: each call runs in the session whose id the
 * properties carry under {@link #SESSION_ID_PROPERTY}. Logging in, modifying graphs and cursors are not
 * served.
 */
public class PgxDriver extends AbstractPgqlDriver {
  private final ServerInstance instance;

  public PgxDriver(ServerInstance instance, Map<String, Object> properties) {
    super(properties);
    this.instance = instance;
  }

  /**
   * The id must be a String under SESSION_ID_PROPERTY; another type fails the cast with
   * ClassCastException.
   */
  private PgxSession session(Map<String, Object> properties) {
    return session((String) properties.get(SESSION_ID_PROPERTY));
  }

  private PgxSession session(String id) {
    PgxSession session = instance.getSession(id);
    // An unknown id is reported as IllegalArgumentException, so every method that resolves a
    // session, destroySession included, fails this way rather than with a null.
    if (session == null) {
      throw new IllegalArgumentException("No session with id " + id);
    }
    return session;
  }

  /** Runs the query in the session; an enhanced query may reference properties that some elements lack. */
  @Override
  public EnhancedResultSet query(String query, String graphName, String schema, Map<String, Object> properties)
      throws PgqlException {
    // Only the key's presence counts, so a null value under ENHANCEMENT still turns enhancement
    // on.
    boolean canViz = properties.containsKey(ENHANCEMENT);
    try {
      // With enhancement on, ALLOW_REFERENCING_ALL_PROPS is prefixed to the query text before it
      // runs; the flags passed on describe this driver's single-pass results.
      return getEnhancedResultSet(session(properties).queryPgql(canViz ? ALLOW_REFERENCING_ALL_PROPS + query : query),
          schema, graphName, canViz, isDirectedSupported(), supportsMultipleIterations(), properties);
    } catch (ExecutionException | InterruptedException e) {
      // Interruption and execution failures both become PgqlException carrying the cause's
      // message, so callers handle one exception type.
      throw new PgqlException(e.getMessage(), e);
    }
  }

  /** The graphs of the session, then the published ones. */
  @Override
  public Collection<GraphName> getGraphs(Map<String, Object> properties) throws PgqlException {
    // Insertion order keeps the session's private graphs ahead of the public ones in the result.
    Set<GraphName> names = new LinkedHashSet<>();
    try {
      for (Namespace namespace : new Namespace[] {Namespace.PRIVATE, Namespace.PUBLIC}) {
        session(properties).getGraphs(namespace).forEach(name -> names.add(new GraphName(name)));
      }
    } catch (ExecutionException | InterruptedException e) {
      throw new PgqlException(e.getMessage(), e);
    }
    return names;
  }

  @Override
  public GraphInformation getGraph(String schema, String graphName, Map<String, Object> properties)
      throws PgqlException {
    PgxGraph graph;
    try {
      graph = PgxVisualizationUtils.getGraphFromPgqlGraphRef(session(properties), graphName);
    } catch (VisualizationException e) {
      throw new PgqlException(e.getMessage(), e);
    }
    Set<String> vertexLabels = graph.getVertexLabels();
    Set<String> edgeLabels = graph.getEdgeLabels();
    // Schema is null for this engine; each label flag is true when the graph has at least one such
    // label. Arguments follow the record's component order, edge labels before vertex labels.
    return new Information(null, graph.getName(), !vertexLabels.isEmpty(), !edgeLabels.isEmpty(),
        properties(graph.getVertexProperties()), properties(graph.getEdgeProperties()), edgeLabels, vertexLabels);
  }

  /**
   * Every property is marked selectable, and LinkedHashSet keeps the collection's iteration order.
   */
  private static Set<Property> properties(Collection<PgxGraph.Property> properties) {
    return properties.stream().map(p -> new SelectableProperty(p.getName(), true))
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  /**
   * Components are named after the interface's methods so the generated accessors implement
   * GraphInformation directly.
   */
  private record Information(String getSchema, String getGraphName, boolean hasVertexLabels, boolean hasEdgeLabels,
      Set<Property> getVertexProperties, Set<Property> getEdgeProperties, Set<String> getEdgeLabels,
      Set<String> getVertexLabels) implements GraphInformation {
  }

  private record SelectableProperty(String getName, boolean isSelectable) implements Property {
  }

  @Override
  public String createSession(String graphName, Map<String, Object> properties) {
    try {
      // Opens a fresh session on the instance with the client name "graphviz" and returns its id;
      // failures surface unchecked as IllegalStateException.
      return instance.createSession("graphviz").getId();
    } catch (ExecutionException | InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void destroySession(String sessionId, Map<String, Object> properties) {
    session(sessionId).close();
  }

  /** The release version of the engine. */
  @Override
  public String getVersion(Map<String, Object> properties) throws SQLException {
    try {
      // Engine failures while fetching the version surface as SQLException.
      return instance.getVersion().getReleaseVersion();
    } catch (ExecutionException | InterruptedException e) {
      throw new SQLException(e);
    }
  }

  private PgxVisualization visualization(Map<String, Object> properties) {
    Properties p = new Properties();
    // Properties rejects null keys and values with NullPointerException, so the map must hold
    // none.
    p.putAll(properties);
    // The enhancer under QUERY_ENHANCER is cast unchecked; a value of another type fails with
    // ClassCastException, and a missing one is passed as null.
    return new PgxVisualization(session(properties), p, (QueryEnhancer<?>) properties.get(QUERY_ENHANCER));
  }

  @Override
  public String expandGraph(String graphName, String[] vertexIds, int depth, Map<String, String> expansion,
      Map<String, Object> properties) throws VisualizationException {
    return visualization(properties).expandGraph(graphName, vertexIds, depth, expansion);
  }

  @Override
  public String smartExpandGraph(String graphName, String[] vertexIds, ExpandTemplate template,
      Map<String, String> expansion, Map<String, Object> properties) throws VisualizationException {
    return visualization(properties).smartExpandGraph(graphName, vertexIds, template, expansion);
  }

  /** The engine's result sets are forward-only cursors: they are read once into a cache. */
  @Override
  public boolean supportsMultipleIterations() {
    return false;
  }

  @Override
  public Response login(HttpServletRequest req, Map<String, Object> props, String graphName, String schema,
      String jwtToken) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String modify(String pgqlQuery, String graphName, Map<String, Object> properties) {
    throw new UnsupportedOperationException();
  }

  @Override
  public CursorWrapper createCursorWrapper(String query, String sessionGraphName, Map<String, Object> properties) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Future<CursorWrapper> createCursorWrapperAsync(String query, String sessionGraphName,
      Map<String, Object> properties) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void close() {
    // the instance and its sessions belong to the caller
  }
}
