/*
 * Holds one vertex of the graph JSON: id, labels and properties from the constructor, and groups
 * added afterwards.
 */
package oracle.datastudio.graphviz.formatter.json;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;

/** A vertex of the graph JSON. */
@EqualsAndHashCode
public class Vertex {
  public Object id;
  public Set<String> labels;
  public List<Property> properties;
  /**
   * Starts empty; a group added twice is kept once.
   */
  public Set<String> groups = new HashSet<>();

  public Vertex(Object id, Set<String> labels, List<Property> properties) {
    this.id = id;
    this.labels = labels;
    this.properties = properties;
  }

  public void addGroup(String group) {
    groups.add(group);
  }
}
