package oracle.pgx.graphviz.driver;

import static java.lang.String.format;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import oracle.pgql.lang.PgqlException;
import oracle.pgx.api.PgqlResultSet;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxPreparedStatement;
import oracle.pgx.api.PgxSession;
import oracle.pgx.common.types.IdStrategy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.graphviz.driver.exception.VisualizationException;
import oracle.pgx.graphviz.driver.expandGraph.ExpandTemplate;
import oracle.pgx.graphviz.driver.pgxPreparedStatement.PgxPreparedStatementExpandQueryBuilder;
import oracle.pgx.graphviz.driver.pgxPreparedStatement.PgxPreparedStatementUtils;
import oracle.pgx.graphviz.driver.pgxPreparedStatement.parameters.ArrayParameter;
import oracle.pgx.graphviz.driver.pgxPreparedStatement.parameters.Parameter;
import oracle.pgx.graphviz.library.QueryEnhancer;

/**
 * The {@code PgxVisualization} class is used to :
 *   <li>Execute the Expand queries on the Pgx layers</li>
 */
public class PgxVisualization {

  protected final ObjectMapper mapper = new ObjectMapper()
      .setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  protected final TypeReference<HashMap<String, String>> dynamicFormParamsTypeRef =
      new TypeReference<HashMap<String, String>>() {
      };

  protected final PgxSession session;
  protected final PgxVisualQuery visualQuery;

  protected final String defaultFeatureFlags = "{}";

  protected final String edgesLimit = PgxPreparedStatementExpandQueryBuilder.EDGES_LIMIT;

  protected static final int DEFAULT_MAX_NUMBER_OF_HOPS = 6;

  public PgxVisualization(PgxSession session, Properties properties, QueryEnhancer<?> enhancer) {
    this.session = session;
    this.visualQuery = new PgxVisualQuery(properties, session, enhancer);
  }

  /**
   * Returns the mapper for returning JSON objects
   *
   * @return ObjectMapper. The mapper for creating JSON objects
   */
  public ObjectMapper getMapper() {
    return this.mapper;
  }

  public PgxSession getSession() {
    return this.session;
  }

  /**
   * Returns whether the graph is loaded or not.
   *
   * @param graphName Name of the graph to check.
   * @return {@code true} if the graph is loaded, {@code false} otherwise.
   */
  public boolean isGraphLoaded(String graphName) throws VisualizationException {
    try {
      return PgxVisualizationUtils.getGraphFromPgqlGraphRef(session, graphName) != null;
    } catch (VisualizationException e) {
      return false;
    }
  }

  /**
   * <b>Basic expand method</b>
   * If the graph is an offloaded subgraph, a new snapshot is expanded first.
   * The resulting expanded visualization graph includes only edges connected to the input vertices.
   * For a single hop the number of edges is limited to 100.
   *
   * @param graphName  Name of the current graph.
   * @param vertexIds  The graph vertex id to be expanded .
   * @return The visualization composed of the vertex and/or edges of the expanded graph
   * in json kernel format
   * @throws VisualizationException as the wrapper of all the possible exceptions
   *                                return by the session queryPgql or getGraph method
   */
  public String expandGraph(String graphName, String[] vertexIds, int hops,
                             Map<String, String> dynamicFormsParams)
      throws VisualizationException {
    if (vertexIds.length < 1) { // Check if the number of vertex ids are valid
      throw new VisualizationException("No vertex ids provided.");
    }
    if (hops < 1 || hops >= DEFAULT_MAX_NUMBER_OF_HOPS) {
      throw new VisualizationException(
          "Number of hops must be strictly positive and less than " + DEFAULT_MAX_NUMBER_OF_HOPS);
    }
    PgxGraph graph = PgxVisualizationUtils.getGraphFromPgqlGraphRef(session, graphName);
    graph = expandOffloadedSubGraph(graph, vertexIds, hops, dynamicFormsParams);
    IdType vertexIdType = graph.getVertexIdType();
    IdType edgeIDType = graph.getEdgeIdStrategy().equals(IdStrategy.PARTITIONED_IDS) ?
        IdType.STRING : graph.getMetaData().getEdgeIdType();

    String[] edgeIds;
    if (hops == 1) {
      String finalQuery = format("SELECT e FROM MATCH (s)-[e]-() WHERE id(s) IN ? LIMIT %s",
          edgesLimit);
      List<Parameter<?>> parameters = new ArrayList<>();
      parameters.add(new ArrayParameter(1,
          PgxPreparedStatementUtils.getListIds(vertexIds, vertexIdType)));
      return PgxVisualizationUtils.queryPgql(visualQuery, graph, finalQuery, parameters);
    } else {
      try {
        PgxPreparedStatementExpandQueryBuilder builder = new PgxPreparedStatementExpandQueryBuilder(
            graph);
        builder.addVertices(vertexIds);
        try (PgxPreparedStatement statement = builder.buildForExpand(hops);
            PgqlResultSet resultSet = statement.executeQuery()) {
          edgeIds = PgxVisualizationUtils.getEdgesIds(resultSet);
        }
      } catch (PgqlException e) {
        throw new VisualizationException("Failed to execute the expand query", e);
      }
      if (edgeIds == null || edgeIds.length == 0) {
        return "";
      }
      List<Parameter<?>> parameters = new ArrayList<>();
      parameters
          .add(new ArrayParameter(1, PgxPreparedStatementUtils.getListIds(edgeIds, edgeIDType)));
      String finalQuery = format("SELECT e FROM MATCH ()-[e]-() WHERE id(e) IN ? ");
      return PgxVisualizationUtils.queryPgql(visualQuery, graph, finalQuery, parameters);
    }
  }

  public PgxGraph expandOffloadedSubGraph(PgxGraph graph, String[] vertexIds, int hops,
                                              Map<String, String> dynamicFormsParams)
      throws VisualizationException {
    if (PgxVisualizationUtils.isOffloadedSubgraph(graph)) {
      try {
        IdType vertexIdType = graph.getVertexIdType();
        String query = PgxVisualizationUtils.getReachabilityQueries(vertexIds, vertexIdType, hops);
        return graph.expandGraph().withPgql().queryPgql(query).expandNewSnapshot();

      } catch (ExecutionException e) {
        throw new VisualizationException(
            format("Failed to expand a new snapshot of the graph '%s'", graph.getName()), e);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new VisualizationException(
            format("Failed to expand a new snapshot of the graph '%s'", graph.getName()), e);
      }
    }
    return graph;
  }

  /**
   * <b>Smart Expand method</b>
   *
   * @param graphName      Name of the current graph.
   * @param vertexIds      The graph vertex id to be smart expanded .
   * @param expandTemplate The pattern template used for the smart expand API.
   *                       It allows to match only the specified pattern and not everything.
   * @return The visualization composed of the vertex and/or edges of the smart expanded graph in JSON kernel format.
   * @throws VisualizationException as the wrapper of all the possible exceptions
   *                                return by the session queryPgql or getGraph method.
   */
  public String smartExpandGraph(String graphName, String[] vertexIds,
                                 ExpandTemplate expandTemplate,
                                 Map<String, String> dynamicFormsParams) throws VisualizationException {
    if (vertexIds.length < 1) { // Check if the number of vertex ids are valid
      throw new VisualizationException("At least one vertex id must be provided");
    }
    if (expandTemplate.numberOfHops != null && expandTemplate.numberOfHops < 1) {
      throw new VisualizationException("Number of hops must be strictly positive");
    }
    PgxGraph graph = PgxVisualizationUtils.getGraphFromPgqlGraphRef(session, graphName);

    Integer numberOfHops = expandTemplate.numberOfHops != null ? expandTemplate.numberOfHops :
        DEFAULT_MAX_NUMBER_OF_HOPS;
    graph = expandOffloadedSubGraph(graph, vertexIds, numberOfHops, dynamicFormsParams);
    IdType edgeIDType = graph.getEdgeIdStrategy().equals(IdStrategy.PARTITIONED_IDS)
        ? IdType.STRING : graph.getMetaData().getEdgeIdType();

    String[] edgeIds;
    try {
      PgxPreparedStatementExpandQueryBuilder builder = new PgxPreparedStatementExpandQueryBuilder(
          graph);
      builder.setExpandTemplate(vertexIds, expandTemplate);
      try (PgxPreparedStatement statement = builder.buildForSmartExpand();
          PgqlResultSet resultSet = statement.executeQuery()) {
        edgeIds = PgxVisualizationUtils.getEdgesIds(resultSet);
      }
    } catch (PgqlException e) {
      throw new VisualizationException("Failed to execute the smart expand query", e);
    }
    if (edgeIds == null || edgeIds.length == 0) {
      return "";
    }
    if (edgeIds == null || edgeIds.length == 0) {
      return "";
    }
    List<Parameter<?>> parameters = new ArrayList<>();
    parameters
        .add(new ArrayParameter(1, PgxPreparedStatementUtils.getListIds(edgeIds, edgeIDType)));
    String finalQuery = format("SELECT e FROM MATCH ()-[e]-() WHERE id(e) IN ? ");
    return PgxVisualizationUtils.queryPgql(visualQuery, graph, finalQuery, parameters);

  }

  /**
   * <b>Graph Features Flags method</b>
   *
   * @return The feature flags in json format.
   * @throws VisualizationException as the wrapper of all the possible exceptions
   *                                return by the session getGraph method.
   */
  public String getFeatureFlags() throws VisualizationException {
    return defaultFeatureFlags;
  }

}
