package oracle.pgx.graphviz.library.enhancer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Value;

import oracle.pgql.lang.ir.GraphQuery;

/**
 * An enhanced query and where its added columns are (1-based); the original columns come first.
 */
@Value
public class Enhancement {
  GraphQuery query;
  List<Element> elements;
  /** The id columns of the first and last vertex of each shortest path. */
  List<int[]> paths;

  /**
   * The columns of a vertex or edge variable (group: its name, null if it was anonymous): id, labels,
   * for an edge its endpoints' ids (else 0) and, when it was matched in either direction, whether the
   * first endpoint is its source (else 0), and the property columns by name; {@code selected} names the
   * properties the original query selects.
   */
  public record Element(String group, boolean edge, int forward, int id, int labels, int source,
      int destination, Map<String, Integer> properties, Set<String> selected) {
  }
}
