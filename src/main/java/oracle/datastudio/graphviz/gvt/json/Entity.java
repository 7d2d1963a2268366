package oracle.datastudio.graphviz.gvt.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;

/**
 * Id, labels and properties of a vertex or edge of the GVT graph. The properties are one JSON
 * object, so they are read back as a JSON tree.
 */
@EqualsAndHashCode
public class Entity {
  public Object id;
  @JsonDeserialize(as = JsonNode.class)
  public Object properties;
  public Set<String> labels;

  public Entity() {}

  Entity(Object id, Object properties, Collection<String> labels) {
    this.id = id;
    this.properties = properties;
    this.labels = new HashSet<>(labels);
  }
}
