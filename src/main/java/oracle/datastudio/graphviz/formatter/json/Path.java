package oracle.datastudio.graphviz.formatter.json;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/** A path of the graph JSON, by its first and last vertex id. */
@AllArgsConstructor
@EqualsAndHashCode
public class Path {
  public Object src;
  public Object dest;
}
