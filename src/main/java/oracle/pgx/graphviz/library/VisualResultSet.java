/*
 * Builds one page of a drawable graph from the columns an Enhancement added, reusing the parent's
 * scan and table. Rows before the page are skipped. Rows on the page become vertices, edges and
 * paths through the element column indices, and the first row past the page stops the scan.
 * Elements are keyed by id, so the first occurrence fixes labels and properties and later ones
 * only add group names.
 */
package oracle.pgx.graphviz.library;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ResultSet;
import oracle.pgx.graphviz.formatter.Edge;
import oracle.pgx.graphviz.formatter.Graph;
import oracle.pgx.graphviz.formatter.Path;
import oracle.pgx.graphviz.formatter.Property;
import oracle.pgx.graphviz.formatter.Vertex;
import oracle.pgx.graphviz.library.enhancer.Enhancement;

/**
 * The result of an enhanced query: the table shows the original columns, the graph is built from the
 * added ones. An element met again (in another row or variable) is drawn once, its groups naming the
 * variables it was bound to; an edge keeps its direction, also when it was matched in either direction,
 * unless the driver has no directed edges.
 */
public class VisualResultSet extends TableOnlyResultSet {
  private final Enhancement enhancement;
  private final boolean isDirectedSupported;

  public VisualResultSet(ResultSet resultSet, Enhancement enhancement, String schema, List<String> header,
      boolean isDirectedSupported, boolean supportsMultipleIterations) throws PgqlException {
    super(resultSet, enhancement.getQuery().graphName, schema, header, supportsMultipleIterations);
    this.enhancement = enhancement;
    this.isDirectedSupported = isDirectedSupported;
  }

  @Override
  public boolean hasGraph() {
    return true;
  }

  @Override
  public Graph createGraphRepresentation(int start, int size) {
    Map<Object, Vertex> vertices = new LinkedHashMap<>();
    Map<Object, Edge> edges = new LinkedHashMap<>();
    Set<Path> paths = new LinkedHashSet<>();
    // The 0-based index of the visited row, incremented before the page checks; it is an array so
    // the lambda can update it.
    long[] index = {0};
    scan(row -> {
      if (index[0]++ < start) {
        return true;
      }
      // With start 1 and size 1, row 0 is skipped. Row 1 (index now 2) passes, since 2 > 2 is
      // false, and row 2 (index 3) stops the scan. The long cast keeps start + size from
      // overflowing int.
      if (index[0] > (long) start + size) {
        return false;
      }
      for (Enhancement.Element e : enhancement.getElements()) {
        Object id = row.getObject(e.id());
        List<Property> properties = new ArrayList<>();
        for (Map.Entry<String, Integer> p : e.properties().entrySet()) {
          Object value = row.getObject(p.getValue());
          // Properties whose value is null are left out.
          if (value != null) {
            properties.add(new Property(p.getKey(), value.toString(), e.selected().contains(p.getKey())));
          }
        }
        Collection<String> labels = (Collection<String>) row.getObject(e.labels());
        Collection<String> groups;
        if (e.edge()) {
          // Column 0 means there is no direction column, and a null there also counts as not
          // reversed. False means the first endpoint is not the source, so the endpoints swap.
          boolean reversed = e.forward() > 0 && Boolean.FALSE.equals(row.getObject(e.forward()));
          Object source = row.getObject(reversed ? e.destination() : e.source());
          Object destination = row.getObject(reversed ? e.source() : e.destination());
          Edge edge = new Edge(id, source, destination, !isDirectedSupported, labels, properties,
              new LinkedHashSet<>());
          // computeIfAbsent keeps the first edge seen for this id, and its group set gathers later
          // bindings' names without duplicates.
          groups = edges.computeIfAbsent(id, k -> edge).getGroups();
        } else {
          Vertex vertex = new Vertex(id, labels, properties, new LinkedHashSet<>());
          groups = vertices.computeIfAbsent(id, k -> vertex).getGroups();
        }
        if (e.group() != null) {
          groups.add(e.group());
        }
      }
      for (int[] p : enhancement.getPaths()) {
        paths.add(new Path(row.getObject(p[0]), row.getObject(p[1])));
      }
      return true;
    });
    return new Graph(vertices.values(), edges.values(), paths);
  }
}
