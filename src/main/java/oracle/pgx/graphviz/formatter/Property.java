package oracle.pgx.graphviz.formatter;

import lombok.Value;

/** A property of a vertex or edge, with its value as text. */
@Value
public class Property {
  String name;
  String value;
  boolean selected;
}
