package oracle.pgx.graphviz.library;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;

import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgx.graphviz.driver.Driver;
import oracle.pgx.graphviz.driver.GraphInformation;
import oracle.pgx.graphviz.formatter.Formatter;
import oracle.pgx.graphviz.library.enhancer.Enhancement;
import oracle.pgx.graphviz.library.enhancer.Enhancer;
import oracle.pgx.graphviz.library.misc.MalformedQueryException;

/**
 * Runs PGQL queries through a driver for visualization: a query that returns vertices or edges is
 * enhanced with the columns of a graph view, and the driver's result is formatted.
 */
@Getter
public class QueryEnhancer<T> {
  private final Driver driver;
  private final Formatter<T> formatter;

  public QueryEnhancer(Driver driver, Formatter<T> formatter) {
    this.driver = driver;
    this.formatter = formatter;
  }

  /**
   * Parses the query and reads the graph's labels and properties from the driver; the query then names
   * the graph as the driver found it.
   */
  public Enhancer createEnhancer(String query, String schema, String graphName, Map<String, Object> props)
      throws PgqlException, SQLException {
    GraphQuery parsed;
    try {
      parsed = QueryEnhancerUtils.parseQuery(query, schema, graphName);
    } catch (MalformedQueryException e) {
      throw new PgqlException(e.getMessage(), e);
    }
    GraphInformation graph = driver.getGraph(schema, parsed.graphName, props);
    parsed.graphName = graph.getGraphName();
    return new Enhancer(parsed, graph);
  }

  /**
   * Runs the (enhanced) query with {@code driver.query}, the properties carrying the original header and,
   * for a visualizable query, the enhancement; the result set is formatted with the same properties.
   */
  public Optional<T> execute(String query, String schema, String graphName, Map<String, Object> props)
      throws PgqlException, SQLException, IOException {
    Enhancer enhancer = createEnhancer(query, schema, graphName, props);
    Map<String, Object> properties = new HashMap<>(props);
    properties.put(Driver.ORIGINAL_HEADER, enhancer.getOriginalHeader());
    GraphQuery toRun = enhancer.getQuery();
    if (enhancer.checkIfVisualizable().getFirst()) {
      Enhancement enhancement = enhancer.enhance();
      properties.put(Driver.ENHANCEMENT, enhancement);
      toRun = enhancement.getQuery();
    }
    return Optional.of(formatter.format(
        driver.query(toRun.toString(), toRun.graphName, schema, properties), properties));
  }
}
