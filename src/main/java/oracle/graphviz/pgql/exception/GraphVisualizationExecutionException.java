package oracle.graphviz.pgql.exception;

/** A query for visualization failed where a checked exception cannot be thrown (async execution). */
public class GraphVisualizationExecutionException extends RuntimeException {

  public GraphVisualizationExecutionException(Exception cause) {
    super(cause);
  }
}
