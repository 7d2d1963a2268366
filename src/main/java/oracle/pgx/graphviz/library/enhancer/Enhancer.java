package oracle.pgx.graphviz.library.enhancer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pgql.lang.ir.Expr;
import oracle.pgql.lang.ir.Expr.Kind;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.GraphQuery.Direction;
import oracle.pgql.lang.ir.GraphQuery.Path;
import oracle.pgql.lang.ir.GraphQuery.SelectItem;
import oracle.pgql.lang.ir.GraphQuery.Variable;
import oracle.pgx.common.ImmutablePair;
import oracle.pgx.graphviz.driver.GraphInformation;
import oracle.pgx.graphviz.driver.Property;

/**
 * Decides whether a parsed query can be drawn as a graph and adds to it the columns a graph view needs.
 */
public class Enhancer {
  private final GraphQuery query;
  private final GraphInformation graph;
  private final List<String> originalHeader;

  public Enhancer(GraphQuery query, GraphInformation graph) {
    this.query = query;
    this.graph = graph;
    this.originalHeader = query.select.stream().map(SelectItem::columnName).collect(Collectors.toList());
  }

  public GraphQuery getQuery() {
    return query;
  }

  public List<String> getOriginalHeader() {
    return originalHeader;
  }

  /**
   * True when the query returns vertex or edge variables of its MATCH and does not group (aggregate or
   * DISTINCT: the columns a graph needs would change its rows); else the reason.
   */
  public ImmutablePair<Boolean, String> checkIfVisualizable() {
    if (query.isAggregating()) {
      return ImmutablePair.of(false, "The query aggregates its results");
    }
    if (query.distinct) {
      return ImmutablePair.of(false, "The query returns distinct rows");
    }
    Set<String> elements = new HashSet<>();
    for (Variable v : variables()) {
      elements.add(v.name);
    }
    boolean returnsElements = query.select.stream()
        .anyMatch(item -> item.expr.kind == Kind.VARIABLE && elements.contains(item.expr.name));
    return returnsElements ? ImmutablePair.of(true, null)
        : ImmutablePair.of(false, "The query returns no vertex or edge");
  }

  /**
   * Names the anonymous vertices and edges and adds, for each one that is not a group variable, its id,
   * labels, an edge's endpoints (and which is its source when it was matched in either direction) and the
   * properties the graph lists.
   */
  public Enhancement enhance() {
    List<Variable> variables = variables();
    Set<String> names = new HashSet<>();
    variables.forEach(v -> names.add(v.name));
    int anonymous = 0;
    for (Variable v : variables) {
      while (v.name == null) {
        String name = (v.edge ? "_e" : "_v") + ++anonymous;
        v.name = names.contains(name) ? null : name;
      }
    }
    Map<String, Set<String>> selected = new HashMap<>();
    for (SelectItem item : query.select) {
      if (item.expr.kind == Kind.PROPERTY) {
        selected.computeIfAbsent(item.expr.name, k -> new HashSet<>()).add((String) item.expr.value);
      }
    }
    Map<String, Integer> ids = new HashMap<>();
    List<Enhancement.Element> elements = new ArrayList<>();
    for (Variable v : variables) {
      Expr var = Expr.var(v.name);
      int id = add(Expr.call("id", var));
      ids.put(v.name, id);
      int labels = add(Expr.call("labels", var));
      Map<String, Integer> properties = new LinkedHashMap<>();
      for (Property p : v.edge ? graph.getEdgeProperties() : graph.getVertexProperties()) {
        if (p.isSelectable()) {
          properties.put(p.getName(), add(Expr.prop(v.name, p.getName())));
        }
      }
      int forward = v.edge && v.direction == Direction.ANY
          ? add(Expr.call("is_source_of", var, Expr.var(v.source.name))) : 0;
      elements.add(new Enhancement.Element(names.contains(v.name) ? v.name : null, v.edge, forward, id, labels,
          v.edge ? ids.get(v.source.name) : 0, v.edge ? ids.get(v.destination.name) : 0, properties,
          selected.getOrDefault(v.name, Set.of())));
    }
    List<int[]> paths = new ArrayList<>();
    for (Path path : query.match) {
      if (path.shortest) {
        paths.add(new int[] {ids.get(path.vertices.get(0).name), ids.get(path.vertices.get(2).name)});
      }
    }
    return new Enhancement(query, elements, paths);
  }

  /** The vertex variables, then the edge variables of the MATCH, group variables excluded. */
  private List<Variable> variables() {
    List<Variable> variables = query.vertices();
    variables.addAll(query.edges());
    variables.removeIf(v -> v.group);
    return variables;
  }

  private int add(Expr column) {
    query.select.add(new SelectItem(column, null));
    return query.select.size();
  }
}
