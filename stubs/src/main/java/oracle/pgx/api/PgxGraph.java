/*
 * Graph engine stand-in (the engine is not served here): a graph of a session, its metadata and its PGQL
 * queries; an offloaded subgraph also expands from the graph it was taken from.
 */
package oracle.pgx.api;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import oracle.pgql.lang.Pgql;
import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgx.api.internal.GraphData;
import oracle.pgx.api.internal.GraphData.Edge;
import oracle.pgx.api.internal.GraphData.Element;
import oracle.pgx.api.internal.GraphData.Vertex;
import oracle.pgx.api.internal.PgqlEvaluator;
import oracle.pgx.common.types.IdStrategy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphConfig;

/** Id and property types come from the values; a query prepared on a graph runs on it whatever its FROM. */
public class PgxGraph {
  /** The value classes of the property types, in the order of {@link PropertyType}. */
  private static final List<Class<?>> VALUE_CLASSES = List.of(Integer.class, Long.class, Float.class, Double.class,
      Boolean.class, String.class, LocalDate.class, LocalTime.class, LocalDateTime.class, OffsetTime.class,
      OffsetDateTime.class, Date.class);

  // Named by the shell's imports only: no operation served here takes them.
  public enum SortOrder { }

  public enum Degree { }

  public enum Mode { }

  public enum SelfEdges { }

  public enum MultiEdges { }

  public enum TrivialVertices { }

  private final PgxSession session;
  private final String name;
  private final GraphData data;
  private final IdStrategy edgeIdStrategy;
  private final GraphConfig config;
  private final PgxGraph source;
  private final IdType vertexIdType;
  private final IdType edgeIdType;
  private final Map<String, Property> vertexProperties;
  private final Map<String, Property> edgeProperties;

  PgxGraph(PgxSession session, String name, GraphData data, IdStrategy edgeIdStrategy, GraphConfig config,
      PgxGraph source) {
    this.session = session;
    this.name = name;
    this.data = data;
    this.edgeIdStrategy = edgeIdStrategy;
    this.config = config;
    this.source = source;
    vertexIdType = idType(data.vertices.values());
    edgeIdType = idType(data.edges.values());
    vertexProperties = properties(data.vertices.values());
    edgeProperties = properties(data.edges.values());
  }

  private static IdType idType(Collection<? extends Element> elements) {
    Set<Class<?>> types = new LinkedHashSet<>();
    elements.forEach(e -> types.add(e.id.getClass()));
    if (types.size() > 1) {
      throw new IllegalArgumentException("Ids of more than one type: " + types);
    }
    return types.isEmpty() ? IdType.LONG : IdType.getTypeFor(types.iterator().next());
  }

  private static Map<String, Property> properties(Collection<? extends Element> elements) {
    Map<String, Property> properties = new LinkedHashMap<>();
    for (Element e : elements) {
      e.properties.forEach((name, value) -> {
        if (value == null) {
          return;
        }
        int i = VALUE_CLASSES.indexOf(value.getClass());
        if (i < 0) {
          throw new IllegalArgumentException("Property " + name + ": unsupported value type " + value.getClass().getName());
        }
        PropertyType type = PropertyType.values()[i];
        PropertyType known = properties.computeIfAbsent(name, n -> new Property(n, type)).type;
        if (known != type) {
          throw new IllegalArgumentException("Property " + name + " has values of types " + known + " and " + type);
        }
      });
    }
    return properties;
  }

  /** A vertex or edge property: its name and value type. */
  public static final class Property {
    private final String name;
    private final PropertyType type;

    Property(String name, PropertyType type) {
      this.name = name;
      this.type = type;
    }

    public String getName() {
      return name;
    }

    public PropertyType getType() {
      return type;
    }
  }

  public final class MetaData {
    public IdType getEdgeIdType() {
      return edgeIdType;
    }
  }

  public String getName() {
    return name;
  }

  public IdType getVertexIdType() {
    return vertexIdType;
  }

  public IdStrategy getEdgeIdStrategy() {
    return edgeIdStrategy;
  }

  public MetaData getMetaData() {
    return new MetaData();
  }

  /** The labels of the vertices, in the order first seen. */
  public Set<String> getVertexLabels() {
    return labels(data.vertices.values());
  }

  public Set<String> getEdgeLabels() {
    return labels(data.edges.values());
  }

  private static Set<String> labels(Collection<? extends Element> elements) {
    Set<String> labels = new LinkedHashSet<>();
    elements.forEach(e -> labels.addAll(e.labels));
    return labels;
  }

  public List<Property> getVertexProperties() {
    return new ArrayList<>(vertexProperties.values());
  }

  public List<Property> getEdgeProperties() {
    return new ArrayList<>(edgeProperties.values());
  }

  /** The vertex property of that name, else null. */
  public Property getVertexProperty(String name) {
    return vertexProperties.get(name);
  }

  public Property getEdgeProperty(String name) {
    return edgeProperties.get(name);
  }

  /** The config the graph was loaded with: for an offloaded subgraph its PartitionedGraphConfig, else null. */
  public GraphConfig getConfig() {
    return config;
  }

  /** Makes the graph visible to all sessions of the instance (Namespace.PUBLIC). */
  public void publish() {
    if (session.instance.publicGraphs.putIfAbsent(name, this) != null) {
      throw new IllegalStateException("A graph named " + name + " is already published");
    }
  }

  public PgxPreparedStatement preparePgql(String query) throws PgqlException {
    return new PgxPreparedStatement(this, Pgql.parse(query));
  }

  PgqlResultSet execute(GraphQuery query, Map<Integer, Object> parameters) throws PgqlException {
    return new PgqlResultSet(PgqlEvaluator.evaluate(query, data, parameters));
  }

  public Expander expandGraph() {
    return new Expander();
  }

  /** Expands an offloaded subgraph: {@code withPgql().queryPgql(q)…expandNewSnapshot()}. */
  public final class Expander {
    private final List<String> queries = new ArrayList<>();

    public Expander withPgql() {
      return this;
    }

    public Expander queryPgql(String query) {
      queries.add(query);
      return this;
    }

    /**
     * A new snapshot: this graph plus the vertices and edges (with their endpoints) that the queries match
     * on the graph it was taken from. It takes this graph's place under its name.
     */
    public PgxGraph expandNewSnapshot() throws ExecutionException, InterruptedException {
      if (source == null) {
        throw new ExecutionException("Graph " + name + " was not taken from a larger graph", null);
      }
      GraphData snapshot = new GraphData();
      copy(snapshot, data.vertices.values());
      copy(snapshot, data.edges.values());
      try {
        for (String query : queries) {
          copy(snapshot, PgqlEvaluator.evaluate(Pgql.parse(query), source.data, Map.of()).rows);
        }
      } catch (PgqlException e) {
        throw new ExecutionException(e.getMessage(), e);
      }
      PgxGraph expanded = new PgxGraph(session, name, snapshot, edgeIdStrategy, config, source);
      session.graphs.replace(name, PgxGraph.this, expanded);
      session.instance.publicGraphs.replace(name, PgxGraph.this, expanded);
      return expanded;
    }
  }

  /** Adds to {@code into} the vertices and edges found in {@code value} (nested in collections too). */
  private static void copy(GraphData into, Object value) {
    if (value instanceof Collection) {
      ((Collection<?>) value).forEach(v -> copy(into, v));
    } else if (value instanceof Vertex v && !into.vertices.containsKey(v.id)) {
      into.addVertex(v.id, v.labels, v.properties);
    } else if (value instanceof Edge e && !into.edges.containsKey(e.id)) {
      copy(into, List.of(e.source, e.destination));
      into.addEdge(e.id, e.source.id, e.destination.id, e.labels, e.properties);
    }
  }
}
