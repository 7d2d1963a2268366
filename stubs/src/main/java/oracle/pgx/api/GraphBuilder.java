/*
 * Graph engine stand-in (the engine is not served here): builds a graph in a session's private namespace.
 */
package oracle.pgx.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.api.internal.GraphData;
import oracle.pgx.common.types.IdStrategy;
import oracle.pgx.config.PartitionedGraphConfig;

/**
 * Add the vertices (id: Integer, Long or String, one type for all), then the edges between them (id of one
 * type, or none: then Long ids are generated); a property keeps one value type (Integer, Long, Float,
 * Double, Boolean, String, LocalDate, LocalTime, LocalDateTime, OffsetTime, OffsetDateTime, Date).
 * {@link #subgraphOf} makes the graph an offloaded subgraph of a larger one, which it expands from.
 */
public class GraphBuilder {
  private final PgxSession session;
  private final GraphData data = new GraphData();
  private boolean generatedEdgeIds;
  private PgxGraph source;
  private PartitionedGraphConfig config;

  GraphBuilder(PgxSession session) {
    this.session = session;
  }

  public GraphBuilder addVertex(Object id, Map<String, ?> properties, String... labels) {
    data.addVertex(id, List.of(labels), new HashMap<>(properties));
    return this;
  }

  public GraphBuilder addEdge(Object source, Object destination, String label, Map<String, ?> properties) {
    return addEdge(null, source, destination, label, properties);
  }

  public GraphBuilder addEdge(Object id, Object source, Object destination, String label, Map<String, ?> properties) {
    generatedEdgeIds |= id == null;
    data.addEdge(id != null ? id : (long) data.edges.size(), source, destination,
        label == null ? List.of() : List.of(label), new HashMap<>(properties));
    return this;
  }

  /** The graph to build was taken from {@code source} by the queries of {@code config}. */
  public GraphBuilder subgraphOf(PgxGraph source, PartitionedGraphConfig config) {
    this.source = source;
    this.config = config;
    return this;
  }

  public PgxGraph build(String name) {
    if (session.graphs.containsKey(name)) {
      throw new IllegalArgumentException("The session already has a graph named " + name);
    }
    PgxGraph graph = new PgxGraph(session, name, data,
        generatedEdgeIds ? IdStrategy.UNSTABLE_GENERATED_IDS : IdStrategy.KEYS_AS_IDS, config, source);
    session.graphs.put(name, graph);
    return graph;
  }
}
