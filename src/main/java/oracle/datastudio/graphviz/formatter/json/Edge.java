/*
 * Holds one edge of the graph JSON: id, endpoint ids, undirected flag, labels and properties from
 * the constructor, and groups added afterwards.
 */
package oracle.datastudio.graphviz.formatter.json;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;

/** An edge of the graph JSON. */
@EqualsAndHashCode
public class Edge {
  public Object id;
  public Object source;
  public Object target;
  public boolean undirected;
  public Set<String> labels;
  public List<Property> properties;
  /**
   * Starts empty; a group added twice is kept once, and the Lombok equality compares groups too.
   */
  public Set<String> groups = new HashSet<>();

  public Edge(Object id, Object source, Object target, boolean undirected, Set<String> labels,
      List<Property> properties) {
    this.id = id;
    this.source = source;
    this.target = target;
    this.undirected = undirected;
    this.labels = labels;
    this.properties = properties;
  }

  public void addGroup(String group) {
    groups.add(group);
  }
}
