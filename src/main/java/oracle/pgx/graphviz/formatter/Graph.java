package oracle.pgx.graphviz.formatter;

import java.util.Collection;

import lombok.Value;

/** One page of a graph result. */
@Value
public class Graph {
  Collection<Vertex> vertices;
  Collection<Edge> edges;
  Collection<Path> paths;
}
