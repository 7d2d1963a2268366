package oracle.pgx.graphviz.library.misc;

/** A query that parses but cannot be run for visualization (not a SELECT, or no graph to run it on). */
public class MalformedQueryException extends Exception {

  public MalformedQueryException(String message) {
    super(message);
  }
}
