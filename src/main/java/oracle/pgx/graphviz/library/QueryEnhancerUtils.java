package oracle.pgx.graphviz.library;

import oracle.pgql.lang.Pgql;
import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgx.graphviz.library.misc.MalformedQueryException;

public final class QueryEnhancerUtils {

  private QueryEnhancerUtils() {
  }

  /**
   * Parses a SELECT query; a query without FROM gets {@code graphName}. The schema is not used: the
   * graphs of PGQL have none.
   */
  public static GraphQuery parseQuery(String query, String schema, String graphName)
      throws PgqlException, MalformedQueryException {
    GraphQuery parsed = Pgql.parse(query);
    if (parsed.select.isEmpty()) {
      throw new MalformedQueryException("Not a SELECT query: " + query);
    }
    if (parsed.graphName == null) {
      if (graphName == null) {
        throw new MalformedQueryException("No graph given for the query: " + query);
      }
      parsed.graphName = graphName;
    }
    return parsed;
  }
}
