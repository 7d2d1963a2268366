package oracle.datastudio.graphviz.formatter.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMultiset;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import oracle.datastudio.graphviz.ResultGraphCreator;
import oracle.pgx.graphviz.formatter.EnhancedResultSet;
import oracle.pgx.graphviz.formatter.Graph;

/**
 * Jackson-bound page of a graph result. ignoreUnknown lets extra JSON fields be skipped when
 * reading.
 */
@JsonIgnoreProperties( ignoreUnknown = true )
public class ResultGraph implements ResultGraphCreator {

  /** type of the vertex ids, "string" or "number" */
  @JsonProperty("idType")
  public String idType;

  /** vertices */
  @JsonProperty("vertices")
  public List<Vertex> vertices;

  /** edges */
  @JsonProperty("edges")
  public List<Edge> edges;

  /** paths */
  @JsonProperty("paths")
  public Set<Path> path;

  /** total number of results */
  @JsonProperty("totalNumResults")
  public long totalNumResults;

  /** owner of the graph */
  @JsonProperty("graphOwner")
  public String graphOwner;

  /** name of the graph */
  @JsonProperty("graphName")
  public String graphName;

  /** no-arg constructor for Jackson */
  public ResultGraph() {
  }

  /**
   * instantiates a new result graph
   * @param vertices     list of vertices
   * @param edges        list of edges
   * @param path         set of paths
   * @param totalNumResults   total number of results
   * @param graphOwner  graphOwner of the generated graph.
   * @param graphName  graphName of the generated graph.
   */
  private ResultGraph(@Nonnull List<Vertex> vertices,
                      @Nonnull List<Edge> edges,
                      @Nonnull Set<Path> path,
                      long totalNumResults, String graphOwner, String graphName) {
    // Only the first vertex decides idType. An empty vertex list reports "number".
    this.idType = vertices.size() > 0 && vertices.get(0).id instanceof String ? "string" : "number";
    this.vertices = vertices;
    this.edges = edges;
    this.path = path;
    this.totalNumResults = totalNumResults;
    this.graphOwner = graphOwner;
    this.graphName = graphName;

  }

    /**
   * Instantiates a new {@code ResultGraph} from an {@link EnhancedResultSet}.
   * This only uses the enhanced result set to create the graph representation from the enhanced result set.
   *
   * @param enhancedResultSet result of a PGQL query
   * @param start             index where to start creation
   * @param size              number of items to return
   * @param graphOwner  graphOwner of the generated graph.
   * @param graphName  graphName of the generated graph.
   * @return the graph representation, {@code null} if there is no graph representation
   * in the enhanced result set
   */
  @Override
  @Nullable
  public ResultGraph fromEnhancedResultSet(@Nonnull EnhancedResultSet enhancedResultSet, int start, int size, String graphOwner, String graphName) {
    return staticfromEnhancedResultSet(enhancedResultSet, start, size, graphOwner, graphName);
  }

/**
   * Instantiates a new {@code ResultGraph} from an {@link EnhancedResultSet}.
   * This only uses the enhanced result set to create the graph representation from the enhanced result set.
   *
   * @param enhancedResultSet result of a PGQL query
   * @param start             index where to start creation
   * @param size              number of items to return
   * @param graphOwner  graphOwner of the generated graph.
   * @param graphName  graphName of the generated graph.
   * @return the graph representation, {@code null} if there is no graph representation in the enhanced result set
   */
  @Nullable
  public static ResultGraph staticfromEnhancedResultSet(@Nonnull EnhancedResultSet enhancedResultSet, int start, int size, String graphOwner, String graphName) {
    // A null graph means the result set has no graph representation, so this returns null.
    Graph graph = enhancedResultSet.createGraphRepresentation(start, size);
    if(graph != null){
      List<Vertex> vertices = graph.getVertices().stream().map(ResultGraph::mapVertex).collect(Collectors.toList());
      List<Edge> edges = graph.getEdges().stream().map(ResultGraph::mapEdge).collect(Collectors.toList());
      // Collected into a set, so paths equal under Path.equals collapse into one.
      Set<Path> paths = graph.getPaths().stream().map(ResultGraph::mapPath).collect(Collectors.toSet());
      // totalNumResults is the count for the whole result set, not the size of this page.
      return new ResultGraph(vertices, edges, paths, enhancedResultSet.getNumResults(), graphOwner, graphName);
    }else{
      return null;
    }
  }

  @Nonnull
  private static Path mapPath(@Nonnull oracle.pgx.graphviz.formatter.Path path) {
    return new Path(path.getSrc(), path.getDest());
  }

  @Nonnull
  private static Edge mapEdge(@Nonnull oracle.pgx.graphviz.formatter.Edge edge) {
    Edge ret = new Edge(
            edge.getId(),
            edge.getSourceId(),
            edge.getDestId(),
            edge.isUndirected(),
            new HashSet<>(edge.getLabels()),
            edge.getProperties().stream().map(ResultGraph::mapProperty).collect(Collectors.toList()));
    // Groups are added after construction because the Edge constructor takes none.
    edge.getGroups().forEach(ret::addGroup);
    return ret;
  }

  @Nonnull
  private static Vertex mapVertex(@Nonnull oracle.pgx.graphviz.formatter.Vertex vertex) {
    Vertex ret = new Vertex(
            vertex.getId(),
            new HashSet<>(vertex.getLabels()),
            vertex.getProperties().stream().map(ResultGraph::mapProperty).collect(Collectors.toList()));
    // Groups are added after construction because the Vertex constructor takes none.
    vertex.getGroups().forEach(ret::addGroup);
    return ret;
  }

  @Nonnull
  private static Property mapProperty(@Nonnull oracle.pgx.graphviz.formatter.Property property) {
    return new Property(property.getName(), property.getValue(), property.isSelected());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ResultGraph that = (ResultGraph) o;
    // Vertices and edges are compared as multisets: order is ignored, but duplicate counts matter.
    // graphOwner and graphName are not compared, matching hashCode. ImmutableMultiset.copyOf
    // throws on null elements.
    return idType.equals(that.idType) && ImmutableMultiset.copyOf(vertices).equals(ImmutableMultiset.copyOf(that.vertices))
            && ImmutableMultiset.copyOf(edges).equals(ImmutableMultiset.copyOf(that.edges)) && Objects.equals(path, that.path) && totalNumResults == that.totalNumResults;
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal graphs hash alike regardless of list order.
    return Objects.hash(idType, ImmutableMultiset.copyOf(vertices), ImmutableMultiset.copyOf(edges), path, totalNumResults);
  }
}
