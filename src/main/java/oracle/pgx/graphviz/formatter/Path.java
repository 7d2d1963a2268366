package oracle.pgx.graphviz.formatter;

import lombok.Value;

/** A path of a graph result, by the ids of its first and last vertex. */
@Value
public class Path {
  Object src;
  Object dest;
}
