package oracle.pgx.graphviz.driver;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.pgql.lang.PgqlException;
import oracle.pgx.api.Namespace;
import oracle.pgx.api.PgqlResultSet;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxResult;
import oracle.pgx.api.PgxSession;
import oracle.pgx.common.auth.AuthorizationException;
import oracle.pgx.common.types.IdType;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.PartitionedGraphConfig;
import oracle.pgx.graphviz.driver.exception.VisualQueryException;
import oracle.pgx.graphviz.driver.exception.VisualizationException;
import oracle.pgx.graphviz.driver.expandGraph.ExpandCondition;
import oracle.pgx.graphviz.driver.expandGraph.ExpandConditions;
import oracle.pgx.graphviz.driver.pgxPreparedStatement.ConditionOperator;
import oracle.pgx.graphviz.driver.pgxPreparedStatement.parameters.Parameter;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * The {@code PgxVisualizationUtils} class is used as the utils for {@link PgxVisualization}
 */
public class PgxVisualizationUtils {

  protected static final Pattern escapePattern = Pattern.compile("'");
  protected static final Pattern arrayPattern = Pattern.compile("^\\[(.+)\\]$");
  protected static final Pattern edgesArrayPattern = Pattern.compile("(\\s?(\\[|\\]|,)\\s?)");

  protected static final Pattern formatPattern = Pattern.compile("^this\\.\\w+$");
  protected static final Pattern replaceFormatPattern = Pattern.compile("^this\\.");

  protected static final ObjectMapper MAPPER = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  @Deprecated
  public static String getSmartExpandPgqlWhereClause(String prefix, ExpandConditions expandConditions, IdType idType) {
    List<ExpandCondition> conditions = expandConditions.conditions;
    List<String> mappedConditions = new ArrayList<>();
    for (ExpandCondition condition : conditions) {
      StringBuilder resultingString = new StringBuilder();
      String name = condition.component.equals("vertex") ? prefix + "v" : prefix + "e";
      String conditionOperator = ConditionOperator.validateOperator(condition.operator);
      String operator = conditionOperator.equals("!=") ? "<>" : conditionOperator;
      boolean isString = condition.component.equals("vertex") && idType.equals(IdType.STRING);
      if (condition.property.equals("id")) {
        resultingString.append(String.format("id( %s ) %s %s", name, operator, format(condition.value, isString)));
      } else if (condition.property.equals("label")) {
        resultingString.append(conditionOperator.equals("!=") ? "not " : "");
        resultingString.append("has_label(").append(name).append(", ")
            .append(format(condition.value, isString)).append(")");
      } else {
        isString = !NumberUtils.isParsable(condition.value);
        resultingString.append(name);
        resultingString.append(String.format(".\"%s\" ", condition.property.replaceAll("\"", "\"\"")));
        resultingString.append(conditionOperator);
        resultingString.append(" ");
        resultingString.append(format(condition.value, isString));
      }
      mappedConditions.add(resultingString.toString());
    }
    return joiningConditions(mappedConditions, expandConditions.operator);
  }

  public static String format(String value, boolean isString) {
    if (formatPattern.matcher(value).find()) {
      return replaceFormatPattern.matcher(value).replaceAll("s.");
    }
    if (isString || !NumberUtils.isParsable(value)) {
      return String.format("'%s'", escapeLiteral(value));
    }
    return value;
  }

  public static String getExpandSourceCondition(String entity, String[] ids, IdType idType) {
    return String.format("id(%s) IN (%s)", entity, joiningIds(ids, idType));
  }

  public static String getExpandSourceCondition(String[] ids, IdType idType) {
    return String.format("(%s)", joiningIds(ids, idType));
  }

  private static String joiningIds(String[] ids, IdType idType) {
    Stream<String> idStream = Stream.of(ids);
    if (idType == IdType.STRING) {
      idStream = idStream.map(id -> "'" + escapeLiteral(id) + "'");
    } else {
      idStream = idStream.map(PgxVisualizationUtils::numericId);
    }
    return idStream.collect(Collectors.joining(","));
  }

  private static String numericId(String id) {
    if (id == null || !NumberUtils.isParsable(id)) {
      throw new IllegalArgumentException(String.format("Invalid numeric id '%s'", id));
    }
    return id;
  }

  private static String joiningConditions(List<String> conditions, String operator) {
    String join = "";
    switch (operator.toUpperCase()) {
      case "AND":
        join = " AND ";
        break;
      case "OR":
        join = " OR ";
        break;
      default:
        throw new IllegalArgumentException("The condition operator is not well defined");
    }
    return conditions.stream()
        .collect(Collectors.joining(join));
  }

  /**
   * Constructs the PGQL query string which will be used
   * to expand a new snapshot of the graph.
   *
   * @param ids List of the graph vertex ids to be expanded.
   * @param hops The number of hops used for the expand query.
   * @return The PGQL query string
   */
  public static String getReachabilityQueries(String[] ids, IdType idType, int hops)
      throws VisualizationException {
    if (hops < 1 || hops > 3) {
      throw new VisualizationException("Number of hops must be strictly positive and less than 3");
    }
    StringBuilder sb = new StringBuilder("MATCH ");
    if (hops >= 1) {
      sb.append("(s)-[e]-(x)");
    }
    if (hops >= 2) {
      sb.append("-[e2]-(x2)");
    }
    if (hops == 3) {
      sb.append("-[e3]-(x3)");
    }
    sb.append(" WHERE id(s) IN ").append(getExpandSourceCondition(ids, idType));
    return sb.toString();
  }

  public static String[] getEdgesIds(PgqlResultSet edgesResultSet) throws VisualizationException {
    Set<String> edgeIds = new HashSet<>();
    for (PgxResult result : edgesResultSet) {
      final Object resultObject;
      try {
        resultObject = result.getObject(1);
      } catch (PgqlException e) {
        throw new VisualizationException(e);
      }
      if (resultObject != null) {
        for (String edgeId : getEdgesArray(resultObject.toString())) {
          edgeIds.add(edgeId);
        }
      }
    }
    return edgeIds.toArray(new String[edgeIds.size()]);
  }

  public static String[] getEdgesArray(String resultString) {
    Set<String> items = new HashSet<>();
    if (arrayPattern.matcher(resultString).matches()) {
      String[] array = edgesArrayPattern.split(resultString);
      for (int i = 1; i < array.length; i++) {
        String edgeId = array[i];
        if (!edgeId.isEmpty()) {
          items.add(array[i]);
        }
      }
      return items.toArray(new String[items.size()]);
    } else {
      return new String[]{resultString};
    }
  }

  public static String getExpandMatchClause(int hops) {
    String repeatedHops = "";
    for (; hops > 1; hops--) {
      repeatedHops = String.format("%s()-", repeatedHops);
    }
    return String.format("(s)-%s[e]-()", repeatedHops);
  }

  /**
   * Queries PgxSession to get the ResultSet of the Expanded visualization (using the <code>edgesQuery</code>)
   * and returns the edge ids contained in the result set of the expand query.
   *
   * @param session    {@link PgxSession} representing your interactive session with PGX.
   * @param edgesQuery query to get edges results.
   * @return The edge ids of the query result
   */
  @Deprecated
  public static String[] queryEdgeIds(PgxSession session, String edgesQuery)
      throws VisualizationException {
    PgqlResultSet edgesResultSet;
    try {
      edgesResultSet = session.queryPgql(edgesQuery);
    } catch (ExecutionException | InterruptedException e) {
      throw new VisualizationException(String.format("Failed query '%s'", edgesQuery), e);
    }
    try {
      return getEdgesIds(edgesResultSet);
    } finally {
      edgesResultSet.close();
    }
  }

  /**
   * Get {@link PgxGraph} object using {@link PgxSession#getGraph(Namespace, String)} by looking first in
   * private namespace and then only if the graph has not been found looking in public namespace.
   * An upper case graph reference also matches graph names case-insensitively.
   *
   * @param session {@link PgxSession} Pgx session to retrieve graph from.
   * @param pgqlGraphRef Name of the graph for getting the graph out of session.
   * @return {@link PgxGraph} retrieved graph.
   *
   * @throws VisualizationException if the graph is neither available in the public nor in the private
   * namespace nor if there was a problem accessing the session object.
   */
  public static PgxGraph getGraphFromPgqlGraphRef(final PgxSession session, String pgqlGraphRef)
      throws VisualizationException {
    final Namespace[] namespaceOrder = {Namespace.PRIVATE, Namespace.PUBLIC};
    final boolean matchCaseInsensitive = pgqlGraphRef.equals(pgqlGraphRef.toUpperCase());

    try {
      for (Namespace namespace : namespaceOrder) {
        List<String> graphNamesInNamespace = session.getGraphs(namespace);

        if (graphNamesInNamespace.contains(pgqlGraphRef)) {
          return session.getGraph(namespace, pgqlGraphRef);
        }
        if (matchCaseInsensitive) {
          for (String graphName : graphNamesInNamespace) {
            if (graphName.toUpperCase().equals(pgqlGraphRef)) {
              return session.getGraph(namespace, graphName);
            }
          }
        }
      }
    } catch (ExecutionException | InterruptedException e) {
      //Check if the exception cause is an AuthorizationException
      if(Objects.nonNull(e) && Objects.nonNull(e.getCause())){
        Exception cause = (Exception) e.getCause();
        if(cause.getClass() == AuthorizationException.class) {
          throw new VisualizationException(e);
          }
        }
      throw new VisualizationException(e);
    }
    throw new VisualizationException(String.format("Could not find Graph '%s'", pgqlGraphRef));
  }

  /**
   *
   * @deprecated Use {@link #queryPgql(PgxVisualQuery, PgxGraph, String, List)} instead which
   * allows to execute PGQL queries on specific graph.
   */
  @Deprecated
  public static String queryPgql(PgxVisualQuery visualQuery, String query)
      throws VisualizationException {
    try {
      return visualQuery.queryPgql(query);
    } catch (PgqlException | IOException | SQLException e) {
      throw new VisualizationException(String.format("Failed query '%s'", query), e);
    }
  }

  public static String queryPgql(PgxVisualQuery visualQuery, PgxGraph graph, String query,
      List<Parameter<?>> parameters) throws VisualizationException {
    try {
      return visualQuery.queryPgql(graph, query, parameters);
    } catch (VisualQueryException e) {
        throw new VisualizationException(String.format(
          "Failed to execute the pgx prepared statement query: '%s'", query), e);
    }
  }

  private static String escapeLiteral(String value) {
    return escapePattern.matcher(value).replaceAll("''");
  }

  public static boolean isOffloadedSubgraph(PgxGraph graph) {
    GraphConfig config = graph.getConfig();
    if (!(config instanceof PartitionedGraphConfig)) {
      return false;
    }
    PartitionedGraphConfig partitionedConfig = (PartitionedGraphConfig) config;
    return ((partitionedConfig.getSourceName() != null
        && partitionedConfig.getSourceType() != null)
        || partitionedConfig.getPgViewName() != null)
        && (partitionedConfig.getQueries() != null
        || partitionedConfig.getPreparedQueries() != null);
  }

}
