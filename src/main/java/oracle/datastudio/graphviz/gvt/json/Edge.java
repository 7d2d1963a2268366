/*
 * JSON edge record adding source and target ids to the inherited Entity id, properties and labels,
 * with any "groups" property ignored. Equality needs Entity equality plus equal source, target, id
 * and properties, and the hash mixes the same values.
 */
package oracle.datastudio.graphviz.gvt.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.util.Collection;
import java.util.Objects;

import javax.annotation.Nonnull;

@JsonIgnoreProperties("groups")
public class Edge extends Entity {

  /**
   * ToStringSerializer writes the id's toString, so numeric ids also appear as JSON strings;
   * target below works the same way.
   */
  @JsonSerialize(using = ToStringSerializer.class)
  @JsonProperty("source")
  public Object sourceId;

  @JsonSerialize(using = ToStringSerializer.class)
  @JsonProperty("target")
  public Object destId;

  public Edge(){}

  Edge(@Nonnull Object id,
       @Nonnull Object sourceId,
       @Nonnull Object destId,
       @Nonnull Object properties,
       @Nonnull Collection<String> labels) {
    super(id, properties, labels);
    this.sourceId = sourceId;
    this.destId = destId;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Edge)) {
      return false;
    }
    if(!super.equals(o)) return false;
    Edge edge = (Edge) o;
    // sourceId and destId are dereferenced here, so both must be non-null, as the constructor
    // annotations require.
    return sourceId.equals(edge.sourceId) &&
            destId.equals(edge.destId) && id.equals(edge.id) && properties.equals(edge.properties);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), id, sourceId, destId, this.properties);
  }

}
