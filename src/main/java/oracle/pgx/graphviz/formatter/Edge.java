package oracle.pgx.graphviz.formatter;

import java.util.Collection;

import lombok.Value;

/** An edge of a graph result, between two vertex ids. */
@Value
public class Edge {
  Object id;
  Object sourceId;
  Object destId;
  boolean undirected;
  Collection<String> labels;
  Collection<Property> properties;
  Collection<String> groups;
}
