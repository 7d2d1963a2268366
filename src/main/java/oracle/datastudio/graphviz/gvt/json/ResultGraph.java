package oracle.datastudio.graphviz.gvt.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMultiset;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import oracle.datastudio.graphviz.ResultGraphCreator;
import oracle.pgx.graphviz.formatter.EnhancedResultSet;
import oracle.pgx.graphviz.formatter.Graph;
import oracle.pgx.graphviz.formatter.Property;

/**
 * NON_NULL drops null fields from output, e.g. isLastResultSet. numResults is a primitive long and
 * so is always written, even when 0.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResultGraph implements ResultGraphCreator {

	/** vertices */
	@JsonProperty("vertices")
	public List<Vertex> vertices;

	/** edges */
	@JsonProperty("edges")
	public List<Edge> edges;

	/** total number of results */
	@Nullable
	@JsonProperty("numResults")
	public long numResults;

	/** owner of the graph */
	@JsonProperty("graphOwner")
	public String graphOwner;

	/** name of the graph */
	@JsonProperty("graphName")
	public String graphName;

	/** whether this is the last result set */
	@Nullable
	@JsonProperty("isLastResultSet")
	public Boolean isLastResultSet;

	/** no-arg constructor for Jackson */
	public ResultGraph() {
	}

	/**
	 * instantiates a new result graph
	 * 
	 * @param vertices        list of vertices
	 * @param edges           list of edges
	 * @param numResults      total number of results in the result set
	 * @param graphOwner      graphOwner of the generated graph.
	 * @param graphName       graphName of the generated graph.
	 * @param isLastResultSet is Last Result Set
	 */
	private ResultGraph(@Nonnull List<Vertex> vertices,
			@Nonnull List<Edge> edges,
			@Nullable long numResults,
			String graphOwner, String graphName,
			@Nullable Boolean isLastResultSet) {

		super();
		this.vertices = vertices;
		this.edges = edges;
		this.numResults = numResults;
		this.graphOwner = graphOwner;
		this.graphName = graphName;
		// The factory passes null here, so isLastResultSet is omitted from JSON unless a caller
		// sets it.
		this.isLastResultSet = isLastResultSet;
	}

	/**
	 * Instantiates a new {@code ResultGraph} from an {@link EnhancedResultSet}. This
	 * only uses the enhanced result set to create the graph representation from the
	 * enhanced result set.
	 *
	 * @param enhancedResultSet result of a PGQL query
	 * @param start             index where to start creation
	 * @param size              number of items to return
	 * @param graphOwner        graphOwner of the generated graph.
	 * @param graphName         graphName of the generated graph.
	 * @return the graph representation, {@code null} if there is no
	 *         graph representation in the enhanced result set
	 */
	@Override
	@Nullable
	public ResultGraph fromEnhancedResultSet(@Nonnull EnhancedResultSet enhancedResultSet, int start, int size,
			String graphOwner, String graphName) {

		return staticfromEnhancedResultSet(enhancedResultSet, start, size, graphOwner, graphName);

	}

	/**
	 * Instantiates a new {@code ResultGraph} from an {@link EnhancedResultSet}.
	 * This only uses the enhanced result set to create the graph representation from
	 * the enhanced result set.
	 *
	 * @param enhancedResultSet result of a PGQL query
	 * @param start             index where to start creation
	 * @param size              number of items to return
	 * @param graphOwner        graphOwner of the generated graph.
	 * @param graphName         graphName of the generated graph.
	 * @return the graph representation, {@code null} if there is no
	 *         graph representation in the enhanced result set
	 */
	@Nullable
	public static ResultGraph staticfromEnhancedResultSet(@Nonnull EnhancedResultSet enhancedResultSet, int start, int size,
			String graphOwner, String graphName) {
		// A null graph means the result set has no graph representation, so this returns null.
		Graph graph = enhancedResultSet.createGraphRepresentation(start, size);
		if (graph != null) {
			List<Vertex> vertices = graph.getVertices().stream().map(ResultGraph::mapVertex).collect(Collectors.toList());
			List<Edge> edges = graph.getEdges().stream().map(ResultGraph::mapEdge).collect(Collectors.toList());
			// numResults is the count for the whole result set, not the page size.
			return new ResultGraph(vertices, edges, enhancedResultSet.getNumResults(), graphOwner, graphName, null);
		} else {
			return null;
		}
	}

	@Nonnull
	private static Edge mapEdge(@Nonnull oracle.pgx.graphviz.formatter.Edge edge) {
		
		return new Edge(edge.getId(), edge.getSourceId(), edge.getDestId(),
				mapProperty(edge.getProperties()), edge.getLabels());
	}

	@Nonnull
	private static Vertex mapVertex(@Nonnull oracle.pgx.graphviz.formatter.Vertex vertex) {

		return new Vertex(vertex.getId(), mapProperty(vertex.getProperties()), vertex.getLabels());

	}

	/**
	 * Flattens properties into one JSON object keyed by name. A repeated name keeps the last
	 * value, since ObjectNode.put replaces.
	 */
	@Nonnull
	private static ObjectNode mapProperty(@Nonnull Collection<Property> properties) {
		// This mapper only serves as a node factory; a new one is built on every call.
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode rootNode = mapper.createObjectNode();
		for (Property property : properties) {
			rootNode.put(property.getName(), property.getValue());
		}
		return rootNode;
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
		// Order-insensitive multiset comparison of vertices and edges. graphOwner, graphName and
		// isLastResultSet are not compared, matching hashCode.
		return ImmutableMultiset.copyOf(vertices).equals(ImmutableMultiset.copyOf(that.vertices))
				&& ImmutableMultiset.copyOf(edges).equals(ImmutableMultiset.copyOf(that.edges))
				&& numResults == that.numResults;
	}

	@Override
	public int hashCode() {
		return Objects.hash(ImmutableMultiset.copyOf(vertices),
				ImmutableMultiset.copyOf(edges), numResults);
	}

}
