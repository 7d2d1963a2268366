package oracle.pgx.graphviz.formatter;

/**
 * A query result as the formatters read it: a table, pages of a graph, or a text.
 */
public interface EnhancedResultSet {

  Table createTableRepresentation();

  /** The graph of the rows start to start+size-1; null when the result has no graph. */
  Graph createGraphRepresentation(int start, int size);

  boolean hasGraph();

  boolean isText();

  String getTextResult();

  String getGraphName();

  String getGraphSchemaName();

  String getResultSetId();

  /** Number of rows of the whole result, not of one page. */
  long getNumResults();
}
