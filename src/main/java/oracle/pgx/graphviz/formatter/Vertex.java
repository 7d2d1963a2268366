package oracle.pgx.graphviz.formatter;

import java.util.Collection;

import lombok.Value;

/** A vertex of a graph result. */
@Value
public class Vertex {
  Object id;
  Collection<String> labels;
  Collection<Property> properties;
  Collection<String> groups;
}
