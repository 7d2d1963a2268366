/*
 * JSON vertex record holding only inherited Entity data, ignoring any "groups" JSON property; the
 * no-arg constructor lets Jackson build it.
 */
package oracle.datastudio.graphviz.gvt.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collection;

import javax.annotation.Nonnull;

@JsonIgnoreProperties("groups")
public class Vertex extends Entity {

  public Vertex(){}

  Vertex(@Nonnull Object id,
         @Nonnull Object properties,
         @Nonnull Collection<String> labels) {
    super(id, properties, labels);
  }

}
