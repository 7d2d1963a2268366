/*
 * Stand-in for the PGQL language library (not served here): a parsed PGQL query, read and changed by
 * the query enhancer.
 */
package oracle.pgql.lang.ir;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * {@code [SELECT [DISTINCT] select FROM [graphName]] MATCH match [WHERE where] [LIMIT limit]}; an empty
 * {@code select} is a bare MATCH (printed without SELECT and FROM). A {@link Path} is a chain (edge i
 * joins vertices i and i+1) or an ALL SHORTEST path {@code (s) (-[e]-(v) WHERE where)* (d)}: vertices
 * s, v, d, edge e, where e and v are group variables. {@link #vertices()} / {@link #edges()} list each
 * named variable once and every anonymous one (name null; set a name to name it). Change the public
 * fields and lists freely; build expressions with {@link Expr#var}, {@link Expr#prop}, {@link Expr#call}.
 * toString() prints PGQL again, without the hint; queries are equal when they print the same.
 */
public final class GraphQuery {

  /** The leading hint comment ALLOW_REFERENCING_ANY_PROPERTY was given. */
  public boolean anyPropertyHint;
  public boolean distinct;
  public final List<SelectItem> select = new ArrayList<>();
  public String graphName;
  public final List<Path> match = new ArrayList<>();
  public Expr where;
  public Long limit;

  public static final class SelectItem {
    public final Expr expr;
    public final String alias;

    public SelectItem(Expr expr, String alias) {
      this.expr = expr;
      this.alias = alias;
    }

    /** The alias, else the expression's PGQL text. */
    public String columnName() {
      return alias != null ? alias : expr.toString();
    }

    @Override
    public String toString() {
      return expr + (alias != null ? " AS " + Expr.ident(alias) : "");
    }
  }

  /** As written: {@code -[e]->}, {@code <-[e]-}, {@code -[e]-}. */
  public enum Direction { OUTGOING, INCOMING, ANY }

  /** A vertex or edge variable; an edge also has its endpoints (source is the left vertex unless INCOMING). */
  public static final class Variable {
    public String name;
    public final boolean edge;
    public final boolean group;
    public Direction direction;
    public Variable source;
    public Variable destination;

    public Variable(String name, boolean edge, boolean group) {
      this.name = name;
      this.edge = edge;
      this.group = group;
    }

    public boolean isAnonymous() {
      return name == null;
    }

    @Override
    public String toString() {
      String n = name == null ? "" : name;
      if (!edge) {
        return "(" + n + ")";
      }
      if (name == null) {
        return direction == Direction.OUTGOING ? "->" : direction == Direction.INCOMING ? "<-" : "-";
      }
      return (direction == Direction.INCOMING ? "<-[" : "-[") + n + (direction == Direction.OUTGOING ? "]->" : "]-");
    }
  }

  public static final class Path {
    public final List<Variable> vertices = new ArrayList<>();
    public final List<Variable> edges = new ArrayList<>();
    public boolean shortest;
    /** The {@code {,n}} of a shortest path; null for {@code *}. */
    public Integer maxHops;
    /** The WHERE of a shortest path's group. */
    public Expr where;

    @Override
    public String toString() {
      if (shortest) {
        return "ALL SHORTEST ( " + vertices.get(0) + " (" + edges.get(0) + vertices.get(1)
            + (where != null ? " WHERE " + where : "") + ")" + (maxHops == null ? "*" : "{," + maxHops + "}")
            + " " + vertices.get(2) + " )";
      }
      StringBuilder sb = new StringBuilder().append(vertices.get(0));
      for (int i = 0; i < edges.size(); i++) {
        sb.append(edges.get(i)).append(vertices.get(i + 1));
      }
      return sb.toString();
    }
  }

  public boolean isAggregating() {
    return select.stream().anyMatch(item -> item.expr.hasAggregate());
  }

  public List<Variable> vertices() {
    return variables(false);
  }

  public List<Variable> edges() {
    return variables(true);
  }

  private List<Variable> variables(boolean edges) {
    Map<Object, Variable> byName = new LinkedHashMap<>();
    for (Path path : match) {
      for (Variable v : edges ? path.edges : path.vertices) {
        byName.putIfAbsent(v.name == null ? v : v.name, v);
      }
    }
    return new ArrayList<>(byName.values());
  }

  private static String join(List<?> items) {
    return items.stream().map(Object::toString).collect(Collectors.joining(", "));
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (!select.isEmpty()) {
      sb.append("SELECT ").append(distinct ? "DISTINCT " : "").append(join(select)).append(" FROM ");
      if (graphName != null) {
        sb.append('"').append(graphName.replace("\"", "\"\"")).append("\" ");
      }
    }
    sb.append("MATCH ").append(join(match));
    if (where != null) {
      sb.append(" WHERE ").append(where);
    }
    if (limit != null) {
      sb.append(" LIMIT ").append(limit);
    }
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof GraphQuery && o.toString().equals(toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }
}
