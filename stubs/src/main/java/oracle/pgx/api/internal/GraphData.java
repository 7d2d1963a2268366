/*
 * Graph engine stand-in (the engine is not served here): the in-memory graph behind a PgxGraph. The
 * graph builder fills it, the PGQL evaluation reads it. Edges are directed; elements keep the order in
 * which they were added.
 */
package oracle.pgx.api.internal;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class GraphData {

  /** A vertex or an edge: its id, its labels (an edge has one) and its property values. */
  public abstract static class Element {
    public final Object id;
    public final Set<String> labels;
    public final Map<String, Object> properties;

    Element(Object id, Collection<String> labels, Map<String, Object> properties) {
      this.id = Objects.requireNonNull(id, "id");
      this.labels = new LinkedHashSet<>(labels);
      this.properties = new LinkedHashMap<>(properties);
    }
  }

  public static final class Vertex extends Element {
    Vertex(Object id, Collection<String> labels, Map<String, Object> properties) {
      super(id, labels, properties);
    }

    @Override
    public String toString() {
      return "PgxVertex[ID=" + id + "]";
    }
  }

  public static final class Edge extends Element {
    public final Vertex source;
    public final Vertex destination;

    Edge(Object id, Vertex source, Vertex destination, Collection<String> labels, Map<String, Object> properties) {
      super(id, labels, properties);
      this.source = source;
      this.destination = destination;
    }

    @Override
    public String toString() {
      return "PgxEdge[ID=" + id + "]";
    }
  }

  public final Map<Object, Vertex> vertices = new LinkedHashMap<>();
  public final Map<Object, Edge> edges = new LinkedHashMap<>();

  public Vertex addVertex(Object id, Collection<String> labels, Map<String, Object> properties) {
    if (vertices.containsKey(id)) {
      throw new IllegalArgumentException("duplicate vertex id " + id);
    }
    Vertex vertex = new Vertex(id, labels, properties);
    vertices.put(id, vertex);
    return vertex;
  }

  public Edge addEdge(Object id, Object sourceId, Object destinationId, Collection<String> labels,
      Map<String, Object> properties) {
    if (edges.containsKey(id)) {
      throw new IllegalArgumentException("duplicate edge id " + id);
    }
    Edge edge = new Edge(id, vertex(sourceId), vertex(destinationId), labels, properties);
    edges.put(id, edge);
    return edge;
  }

  private Vertex vertex(Object id) {
    Vertex vertex = vertices.get(id);
    if (vertex == null) {
      throw new IllegalArgumentException("unknown vertex id " + id);
    }
    return vertex;
  }
}
