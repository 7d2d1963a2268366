package oracle.datastudio.graphviz.formatter.json;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/** A property of a vertex or edge in the graph JSON. */
@AllArgsConstructor
@EqualsAndHashCode
public class Property {
  public String name;
  public String value;
  public boolean selected;
}
