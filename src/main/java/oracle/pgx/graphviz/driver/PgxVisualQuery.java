package oracle.pgx.graphviz.driver;

import static java.lang.String.format;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import oracle.datastudio.graphviz.formatter.DataStudioFormatter;
import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ResultSet;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgx.api.PgqlResultSet;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxPreparedStatement;
import oracle.pgx.api.PgxSession;
import oracle.pgx.graphviz.driver.exception.VisualQueryException;
import oracle.pgx.graphviz.driver.pgxPreparedStatement.parameters.Parameter;
import oracle.pgx.common.ImmutablePair;
import oracle.pgx.graphviz.formatter.Result;
import oracle.pgx.graphviz.library.QueryEnhancer;
import oracle.pgx.graphviz.library.QueryEnhancerUtils;
import oracle.pgx.graphviz.library.TableOnlyResultSet;
import oracle.pgx.graphviz.library.VisualResultSet;
import oracle.pgx.graphviz.library.enhancer.Enhancement;
import oracle.pgx.graphviz.library.enhancer.Enhancer;
import oracle.pgx.graphviz.library.misc.MalformedQueryException;

/**
 * The {@code PgxVisualQuery} class is used to:
 * <ul>
 *   <li> Execute PGQL queries on a {@code PgxSession}</li>
 *   <li> Transform the query result to a {@code String} formatted by the {@code DataStudioFormatter}</li>
 * </ul>
 */

public class PgxVisualQuery {

  private final Properties properties;
  private final PgxSession session;
  private final QueryEnhancer<?> queryEnhancer;

  public PgxVisualQuery(Properties properties, PgxSession session, QueryEnhancer<?> enhancer) {
    this.session = session;
    this.queryEnhancer = enhancer;
    this.properties = properties;
  }

  /**
   * Executes the PGQL query through the query enhancer and returns the formatted result.
   *
   * @param query    PGQL query to be executed.
   * @return A query result in a json format
   * @deprecated Use {@link PgxVisualQuery#queryPgql(PgxGraph, String, List)} instead which allows
   * to execute PGQL queries on specific graph.
   */
  @Deprecated
  public String queryPgql(String query) throws PgqlException, IOException, SQLException {
    return pgqlResultToString(queryEnhancer.execute(query, null, null, getProperties()));
  }

  /**
   *
   * Executes the parameterized PGQL query on the given graph and returns the formatted result.
   *
   * @param queryString    Parameterized PGQL query to be executed.
   * @param graph The graph on which the PGQL query will be executed
   * @param parameters The list of parameters used in the parameterized query
   * @return A query result in a json format
   * @throws VisualQueryException If there is an error on {@link #preparedStatementQuery(PgxGraph, String, List, Map)}
   */
  public String queryPgql(PgxGraph graph, String queryString, List<Parameter<?>> parameters)
      throws VisualQueryException {
    Optional<?> result = Optional.of(preparedStatementQuery(graph, queryString, parameters,
        getProperties()));
    return pgqlResultToString(result);
  }

  /**
   * Returns the configured properties together with the id of the current session.
   *
   * @return A {@code Map} of the properties
   */
  protected Map<String, Object> getProperties() {
    Map<String, Object> props = new HashMap<>();
    for (String key : properties.stringPropertyNames()) {
      props.put(key, properties.get(key));
    }
    props.put(Driver.SESSION_ID_PROPERTY, session.getId());
    return props;
  }

  /**
   * Returns the json of the result (Kernel format!).
   *
   * @param result Query result returned from a {@link #queryPgql(PgxGraph, String, List)} or
   *  {@link #queryPgql(String)}
   * @return String of Kernel data result
   */
  protected String pgqlResultToString(Optional<?> result) {
    if (result.isPresent()) {
      if (result.get() instanceof Result) {
        Result resultFromExecution = (Result) result.get();
        String typeStr = resultFromExecution.getType().toString().toLowerCase();
        String formatted = resultFromExecution.getJson().toString();
        return new StringBuilder().append('%').append(typeStr).append(' ')
            .append(formatted).toString();
      }
      return result.toString();
    }
    // Returned when the execution produced no result
    return "%text <small><i>Successful execution: No result returned.</i></small>";
  }

  protected Result preparedStatementQuery(PgxGraph graph,
                              String queryString, List<Parameter<?>> parameters,
                              Map<String, Object> properties)
      throws VisualQueryException {
    String graphName = graph.getName();
    String schema = null;
    // First we try to visualize the result with enhanced query
    // If the query cannot be visualized, the parsed original query is shown as a table
    final Enhancer enhancer;
    try {
      enhancer = queryEnhancer.createEnhancer(queryString, null, graphName, properties);
    } catch (PgqlException e) {
      throw new VisualQueryException(format("Failed to parse the query: %s", queryString), e);
    } catch (SQLException e) {
      throw new VisualQueryException(e);
    }

    List<String> header = enhancer.getOriginalHeader();
    final ImmutablePair<Boolean, String> canViz = enhancer.checkIfVisualizable();
    PgxDriver driver = (PgxDriver) queryEnhancer.getDriver();
    DataStudioFormatter formatter = (DataStudioFormatter) queryEnhancer.getFormatter();

    if (canViz.getFirst()) {
      Enhancement enhancement = enhancer.enhance();

      final String enhancedQuery =
          Driver.ALLOW_REFERENCING_ALL_PROPS + enhancement.getQuery().toString();

      try (ResultSet queryResultSet =
            executePreparedStatementQuery(graph, enhancedQuery, parameters, properties)) {
        return formatter.format(new VisualResultSet(queryResultSet, enhancement,
                                      schema, header, driver.isDirectedSupported(),
                                      driver.supportsMultipleIterations()), properties);
      } catch (PgqlException e) {
        throw new VisualQueryException(format("Failed to excute the query: %s", queryString), e);
      } catch (IOException e) {
        throw new VisualQueryException("Error occurs while formating the query result", e);
      }
    } else {
      final GraphQuery query;
      try {
        query = QueryEnhancerUtils.parseQuery(
            queryString, null, graphName);
      } catch (MalformedQueryException | PgqlException e) {
        throw new VisualQueryException(format("Failed to excute the query: %s", queryString), e);
      }
      final String parsedQueryString = query.toString();
      try (ResultSet queryResultSet =
                executePreparedStatementQuery(graph, parsedQueryString, parameters, properties)) {
        return formatter.format(new TableOnlyResultSet(queryResultSet, graphName,
                                      schema, header, driver.supportsMultipleIterations()),
                                      properties);
      } catch (PgqlException e) {
        throw new VisualQueryException(format("Failed to parse the query: %s", queryString), e);
      } catch (IOException e) {
        throw new VisualQueryException("Error occurs while formating the query result", e);
      }
    }
  }

  /**
   * Execute the PGQL query on PGX and return the ResultSet of the applied query.
   *
   * @param query PGQL query to be executed
   * @return A {@code PgqlResultSet} of the executed query
   * @throws PgqlException If an error occurs during the execution of the PGQL query
   */
  public PgqlResultSet executePreparedStatementQuery(PgxGraph graph, String query,
      List<Parameter<?>> parameters, Map<String, Object> properties) throws PgqlException {
    PgxPreparedStatement pgxPreparedStatement = graph.preparePgql(query);
    for (Parameter<?> parameter: parameters) {
      parameter.bindValue(pgxPreparedStatement);
    }
    return pgxPreparedStatement.executeQuery();
  }
}
