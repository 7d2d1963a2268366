/*
 * Graph engine stand-in (the engine is not served here): evaluates a parsed PGQL query over a GraphData.
 */
package oracle.pgx.api.internal;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ir.Expr;
import oracle.pgql.lang.ir.Expr.Kind;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.GraphQuery.Direction;
import oracle.pgql.lang.ir.GraphQuery.Path;
import oracle.pgql.lang.ir.GraphQuery.SelectItem;
import oracle.pgql.lang.ir.GraphQuery.Variable;
import oracle.pgx.api.internal.GraphData.Edge;
import oracle.pgx.api.internal.GraphData.Element;
import oracle.pgx.api.internal.GraphData.Vertex;

/**
 * The paths of the MATCH are matched in order and joined on shared names (homomorphism; an anonymous
 * element is a fresh variable); each AND-part of the WHERE is applied once its variables are bound. ALL
 * SHORTEST binds its group edge and vertex to the lists of every shortest path's edges and hop targets
 * (BFS from the source, each hop passing the group WHERE). Comparisons with null are false. An aggregate
 * over group variables gives one value per row, others collapse all rows into one; ARRAY_AGG skips nulls
 * and gives null for no values. A bare MATCH returns one column per named variable.
 */
public final class PgqlEvaluator {

  public static final class Rows {
    public final List<String> columns;
    public final List<List<Object>> rows;

    Rows(List<String> columns, List<List<Object>> rows) {
      this.columns = columns;
      this.rows = rows;
    }
  }

  private final GraphQuery query;
  private final Map<Integer, Object> parameters;
  private final Set<String> declared = new HashSet<>();
  private final Set<String> groups = new HashSet<>();
  private final Set<String> properties = new HashSet<>();
  private final List<Expr> conjuncts = new ArrayList<>();
  private final List<Set<String>> conjunctVars = new ArrayList<>();
  private final Map<Vertex, List<Edge>> out = new HashMap<>();
  private final Map<Vertex, List<Edge>> in = new HashMap<>();
  private final GraphData graph;

  private PgqlEvaluator(GraphQuery query, GraphData graph, Map<Integer, Object> parameters) {
    this.query = query;
    this.graph = graph;
    this.parameters = parameters;
  }

  public static Rows evaluate(GraphQuery query, GraphData graph, Map<Integer, Object> parameters)
      throws PgqlException {
    return new PgqlEvaluator(query, graph, parameters).run();
  }

  private Rows run() throws PgqlException {
    graph.vertices.values().forEach(v -> properties.addAll(v.properties.keySet()));
    for (Edge e : graph.edges.values()) {
      properties.addAll(e.properties.keySet());
      out.computeIfAbsent(e.source, k -> new ArrayList<>()).add(e);
      in.computeIfAbsent(e.destination, k -> new ArrayList<>()).add(e);
    }
    for (Path path : query.match) {
      for (List<Variable> vars : List.of(path.vertices, path.edges)) {
        for (Variable v : vars) {
          if (v.name != null) {
            declared.add(v.name);
            if (v.group) {
              groups.add(v.name);
            }
          }
        }
      }
    }
    for (Path path : query.match) {
      check(path.where);
    }
    check(query.where);
    for (SelectItem item : query.select) {
      check(item.expr);
    }
    if (query.where != null) {
      split(query.where);
    }

    List<Map<Object, Object>> bindings = List.of(new HashMap<>());
    for (Path path : query.match) {
      List<Map<Object, Object>> next = new ArrayList<>();
      for (Map<Object, Object> b : bindings) {
        if (path.shortest) {
          shortest(path, b, next);
          continue;
        }
        // a chain is walked from its first vertex, or from its last one if only that one is bound
        int last = path.vertices.size() - 1;
        int start = b.containsKey(key(path.vertices.get(0))) || !b.containsKey(key(path.vertices.get(last))) ? 0 : last;
        for (Vertex v : candidates(b, path.vertices.get(start))) {
          Map<Object, Object> c = bind(b, path.vertices.get(start), v);
          if (passes(c)) {
            walk(path, start, start == 0 ? 1 : -1, c, next);
          }
        }
      }
      bindings = next;
    }
    return project(bindings);
  }

  private Rows project(List<Map<Object, Object>> bindings) throws PgqlException {
    List<String> columns = new ArrayList<>();
    Collection<List<Object>> rows = query.distinct ? new LinkedHashSet<>() : new ArrayList<>();
    if (query.select.isEmpty()) {
      List<Variable> vars = query.vertices();
      vars.addAll(query.edges());
      vars.removeIf(Variable::isAnonymous);
      vars.forEach(v -> columns.add(v.name));
      for (Map<Object, Object> b : bindings) {
        List<Object> row = new ArrayList<>();
        vars.forEach(v -> row.add(b.get(v.name)));
        rows.add(row);
      }
    } else {
      boolean collapse = query.select.stream().anyMatch(i -> collapses(i.expr));
      query.select.forEach(i -> columns.add(i.columnName()));
      if (collapse) {
        List<Object> row = new ArrayList<>();
        for (SelectItem item : query.select) {
          if (item.expr.kind != Kind.AGGREGATE) {
            throw new PgqlException("Aggregates cannot be mixed with the non-aggregated " + item.expr);
          }
          row.add(aggregate(item.expr, bindings));
        }
        rows.add(row);
      } else {
        for (Map<Object, Object> b : bindings) {
          List<Object> row = new ArrayList<>();
          for (SelectItem item : query.select) {
            row.add(eval(item.expr, b));
          }
          rows.add(row);
        }
      }
    }
    List<List<Object>> result = new ArrayList<>(rows);
    return new Rows(columns, query.limit == null || query.limit >= result.size() ? result
        : result.subList(0, query.limit.intValue()));
  }

  /** True if {@code e} holds an aggregate that is not over group variables. */
  private boolean collapses(Expr e) {
    return e.kind == Kind.AGGREGATE && Collections.disjoint(vars(e, new HashSet<>()), groups)
        || e.args.stream().anyMatch(this::collapses);
  }

  private void check(Expr e) throws PgqlException {
    if (e == null) {
      return;
    }
    if ((e.kind == Kind.VARIABLE || e.kind == Kind.PROPERTY) && !declared.contains(e.name)) {
      throw new PgqlException("Unknown variable " + e.name);
    }
    if (e.kind == Kind.PROPERTY && !query.anyPropertyHint && !properties.contains(e.value)) {
      throw new PgqlException("No vertex or edge has the property " + e.value);
    }
    if (e.kind == Kind.PARAMETER && !parameters.containsKey(e.value)) {
      throw new PgqlException("No value bound to parameter " + e.value);
    }
    for (Expr a : e.args) {
      check(a);
    }
  }

  private void split(Expr e) {
    if (e.kind == Kind.BINARY && e.name.equals("AND")) {
      split(e.args.get(0));
      split(e.args.get(1));
    } else {
      conjuncts.add(e);
      conjunctVars.add(vars(e, new HashSet<>()));
    }
  }

  private static Set<String> vars(Expr e, Set<String> into) {
    if (e.kind == Kind.VARIABLE || e.kind == Kind.PROPERTY) {
      into.add(e.name);
    }
    e.args.forEach(a -> vars(a, into));
    return into;
  }

  /** False if an AND-part of the WHERE whose variables are all bound fails. */
  private boolean passes(Map<Object, Object> b) throws PgqlException {
    for (int i = 0; i < conjuncts.size(); i++) {
      if (b.keySet().containsAll(conjunctVars.get(i)) && !truth(eval(conjuncts.get(i), b))) {
        return false;
      }
    }
    return true;
  }

  private static Object key(Variable v) {
    return v.name != null ? v.name : v;
  }

  /** {@code b} with {@code v} bound to {@code value}, or null if {@code v} is bound to something else. */
  private static Map<Object, Object> bind(Map<Object, Object> b, Variable v, Object value) {
    Object old = b.get(key(v));
    if (old != null) {
      return old == value ? b : null;
    }
    Map<Object, Object> c = new HashMap<>(b);
    c.put(key(v), value);
    return c;
  }

  private Collection<Vertex> candidates(Map<Object, Object> b, Variable v) {
    Object bound = b.get(key(v));
    return bound == null ? graph.vertices.values() : bound instanceof Vertex ? List.of((Vertex) bound) : List.of();
  }

  /** The edges at {@code u} that can be walked in direction {@code d}, each with the vertex it leads to. */
  private List<Object[]> hops(Vertex u, Direction d) {
    List<Object[]> r = new ArrayList<>();
    if (d != Direction.INCOMING) {
      out.getOrDefault(u, List.of()).forEach(e -> r.add(new Object[] {e, e.destination}));
    }
    if (d != Direction.OUTGOING) {
      for (Edge e : in.getOrDefault(u, List.of())) {
        if (d == Direction.INCOMING || e.source != e.destination) {
          r.add(new Object[] {e, e.source});
        }
      }
    }
    return r;
  }

  /** Walks the chain from its bound vertex {@code i} by {@code step}, adding the full bindings to {@code found}. */
  private void walk(Path path, int i, int step, Map<Object, Object> b, List<Map<Object, Object>> found)
      throws PgqlException {
    int next = i + step;
    if (next < 0 || next >= path.vertices.size()) {
      found.add(b);
      return;
    }
    Variable ev = path.edges.get(Math.min(i, next));
    Direction d = step > 0 || ev.direction == Direction.ANY ? ev.direction
        : ev.direction == Direction.OUTGOING ? Direction.INCOMING : Direction.OUTGOING;
    for (Object[] hop : hops((Vertex) b.get(key(path.vertices.get(i))), d)) {
      Map<Object, Object> c = bind(b, ev, hop[0]);
      c = c == null ? null : bind(c, path.vertices.get(next), hop[1]);
      if (c != null && passes(c)) {
        walk(path, next, step, c, found);
      }
    }
  }

  private void shortest(Path path, Map<Object, Object> b, List<Map<Object, Object>> found) throws PgqlException {
    Variable sv = path.vertices.get(0);
    Variable gv = path.vertices.get(1);
    Variable dv = path.vertices.get(2);
    Variable ge = path.edges.get(0);
    for (Vertex s : candidates(b, sv)) {
      Map<Object, Object> bs = bind(b, sv, s);
      if (!passes(bs)) {
        continue;
      }
      // BFS by layers; preds holds, for each reached vertex, its (edge, previous vertex) on shortest paths
      Map<Vertex, Integer> dist = new HashMap<>(Map.of(s, 0));
      Map<Vertex, List<Object[]>> preds = new HashMap<>();
      List<Vertex> layer = List.of(s);
      for (int d = 0; !layer.isEmpty() && (path.maxHops == null || d < path.maxHops); d++) {
        List<Vertex> nextLayer = new ArrayList<>();
        for (Vertex u : layer) {
          for (Object[] hop : hops(u, ge.direction)) {
            Vertex t = (Vertex) hop[1];
            Integer dt = dist.get(t);
            Map<Object, Object> hb = new HashMap<>(bs);
            hb.put(key(ge), hop[0]);
            hb.put(key(gv), t);
            if (dt != null && dt <= d || path.where != null && !truth(eval(path.where, hb))) {
              continue;
            }
            if (dt == null) {
              dist.put(t, d + 1);
              nextLayer.add(t);
            }
            preds.computeIfAbsent(t, k -> new ArrayList<>()).add(new Object[] {hop[0], u});
          }
        }
        layer = nextLayer;
      }
      for (Vertex d : candidates(bs, dv)) {
        Map<Object, Object> bd = dist.containsKey(d) ? bind(bs, dv, d) : null;
        if (bd != null) {
          List<List<?>[]> paths = new ArrayList<>();
          walkBack(d, s, preds, new LinkedList<>(), new LinkedList<>(), paths);
          for (List<?>[] p : paths) {
            Map<Object, Object> c = new HashMap<>(bd);
            c.put(key(ge), p[0]);
            c.put(key(gv), p[1]);
            if (passes(c)) {
              found.add(c);
            }
          }
        }
      }
    }
  }

  private static void walkBack(Vertex t, Vertex s, Map<Vertex, List<Object[]>> preds, LinkedList<Object> edges,
      LinkedList<Object> vertices, List<List<?>[]> paths) {
    if (t == s) {
      paths.add(new List<?>[] {new ArrayList<>(edges), new ArrayList<>(vertices)});
      return;
    }
    for (Object[] pred : preds.get(t)) {
      edges.addFirst(pred[0]);
      vertices.addFirst(t);
      walkBack((Vertex) pred[1], s, preds, edges, vertices, paths);
      edges.removeFirst();
      vertices.removeFirst();
    }
  }

  private Object aggregate(Expr a, List<Map<Object, Object>> contexts) throws PgqlException {
    Collection<Object> values = a.distinct ? new LinkedHashSet<>() : new ArrayList<>();
    for (Map<Object, Object> c : contexts) {
      Object v = a.args.isEmpty() ? Boolean.TRUE : eval(a.args.get(0), c);
      if (v != null) {
        values.add(v);
      }
    }
    // Every aggregate other than COUNT gives the list of its non-null values here, so SUM, MIN,
    // MAX or AVG yield a list as ARRAY_AGG does, unlike PGX, where they yield a single value.
    return a.name.equals("COUNT") ? (Object) (long) values.size() : values.isEmpty() ? null : new ArrayList<>(values);
  }

  private Element element(Expr e, Map<Object, Object> b) throws PgqlException {
    Object v = eval(e, b);
    if (v == null || v instanceof Element) {
      return (Element) v;
    }
    throw new PgqlException(e + " is not a vertex or an edge");
  }

  private static boolean truth(Object v) throws PgqlException {
    if (v == null || v instanceof Boolean) {
      return v == Boolean.TRUE;
    }
    throw new PgqlException("Not a boolean: " + v);
  }

  private Object eval(Expr e, Map<Object, Object> b) throws PgqlException {
    switch (e.kind) {
      case VARIABLE:
        return b.get(e.name);
      case PROPERTY:
        Element x = element(Expr.var(e.name), b);
        return x == null ? null : x.properties.get(e.value);
      case LITERAL:
        return e.value;
      case PARAMETER:
        return parameters.get(e.value);
      case CALL:
        x = element(e.args.get(0), b);
        if (x == null) {
          return null;
        }
        switch (e.name) {
          case "id":
            return x.id;
          case "labels":
            return Collections.unmodifiableSet(x.labels);
          case "label":
            if (x.labels.size() > 1) {
              throw new PgqlException(e + ": " + x + " has more than one label");
            }
            return x.labels.isEmpty() ? null : x.labels.iterator().next();
          case "is_source_of":
            return x instanceof Edge && ((Edge) x).source == element(e.args.get(1), b);
          default:
            return x.labels.contains(eval(e.args.get(1), b));
        }
      case AGGREGATE:
        // only over group variables here: one value per path, over its hops
        List<String> group = new ArrayList<>(vars(e, new HashSet<>()));
        group.retainAll(groups);
        if (group.isEmpty()) {
          throw new PgqlException("Aggregate not allowed here: " + e);
        }
        List<Map<Object, Object>> hops = new ArrayList<>();
        for (int i = 0; i < ((List<?>) b.get(group.get(0))).size(); i++) {
          Map<Object, Object> c = new HashMap<>(b);
          for (String g : group) {
            c.put(g, ((List<?>) b.get(g)).get(i));
          }
          hops.add(c);
        }
        return aggregate(e, hops);
      case NOT:
        // Because truth maps null to false, NOT over a null operand gives true here and the row is
        // kept, unlike PGQL's three-valued logic, where it gives null and the row is dropped.
        return !truth(eval(e.args.get(0), b));
      default:
        break;
    }
    String op = e.name;
    if (op.equals("AND") || op.equals("OR")) {
      boolean left = truth(eval(e.args.get(0), b));
      return op.equals("AND") ? left && truth(eval(e.args.get(1), b)) : left || truth(eval(e.args.get(1), b));
    }
    Object l = eval(e.args.get(0), b);
    if (op.equals("IN")) {
      Expr r = e.args.get(1);
      for (Object item : r.kind == Kind.LIST ? evalAll(r.args, b) : list(eval(r, b))) {
        Integer c = l == null || item == null ? null : compare(l, item);
        if (c != null && c == 0) {
          return true;
        }
      }
      return false;
    }
    Object r = eval(e.args.get(1), b);
    if (l == null || r == null) {
      return false;
    }
    Integer c = compare(l, r);
    if (op.equals("=") || op.equals("<>")) {
      return (c != null && c == 0) == op.equals("=");
    }
    if (c == null) {
      throw new PgqlException("Cannot compare " + l + " with " + r + " in " + e);
    }
    return op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0;
  }

  private List<Object> evalAll(List<Expr> items, Map<Object, Object> b) throws PgqlException {
    List<Object> values = new ArrayList<>();
    for (Expr item : items) {
      values.add(eval(item, b));
    }
    return values;
  }

  private static Collection<?> list(Object v) throws PgqlException {
    if (v instanceof Collection) {
      return (Collection<?>) v;
    }
    if (v == null || !v.getClass().isArray()) {
      throw new PgqlException("IN ? needs a list or an array, not " + v);
    }
    List<Object> items = new ArrayList<>();
    for (int i = 0; i < Array.getLength(v); i++) {
      items.add(Array.get(v, i));
    }
    return items;
  }

  /** Numbers numerically (Integer, Long, Double…), other values of one class by their order; else null. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Integer compare(Object a, Object b) {
    if (a instanceof Number && b instanceof Number) {
      boolean integral = (a instanceof Long || a instanceof Integer || a instanceof Short || a instanceof Byte)
          && (b instanceof Long || b instanceof Integer || b instanceof Short || b instanceof Byte);
      Number x = (Number) a;
      Number y = (Number) b;
      return integral ? Long.compare(x.longValue(), y.longValue()) : Double.compare(x.doubleValue(), y.doubleValue());
    }
    if (a instanceof Comparable && a.getClass() == b.getClass()) {
      return ((Comparable) a).compareTo(b);
    }
    return a.equals(b) ? 0 : null;
  }
}
