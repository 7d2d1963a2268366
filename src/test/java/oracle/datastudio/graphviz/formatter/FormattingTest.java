/*
 * Checks the DataStudio and GVT formatters against a fixed result whose three rows are the edges
 * a-b, b-c and c-a. The result factory serves a table of those rows and graph pages sliced from
 * them. The format helper builds the property map, asserts the result type and parses the output.
 */
package oracle.datastudio.graphviz.formatter;

import static oracle.pgx.graphviz.formatter.ResultType.NETWORK;
import static oracle.pgx.graphviz.formatter.ResultType.TABLE;
import static oracle.pgx.graphviz.formatter.ResultType.TEXT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.datastudio.graphviz.gvt.GvtFormatter;
import oracle.datastudio.graphviz.gvt.json.ResultGraph;
import oracle.pgx.graphviz.formatter.*;

import org.junit.jupiter.api.Test;

class FormattingTest {
  static final ObjectMapper M = new ObjectMapper();
  static final List<List<Object>> ROWS = List.of(List.of("a", "b"), List.of("b", "c"), List.of("c", "a"));

  /** Rows are the edges a-b, b-c, c-a; the graph of a page holds the edges of its rows. */
  static EnhancedResultSet result(boolean graph, String text) {
    return new EnhancedResultSet() {
      public Table createTableRepresentation() {
        return new Table() {
          public List<String> getHeader() { return List.of("SRC", "DST"); }
          public Iterable<List<Object>> getRows() { return ROWS; }
          public boolean isResultSetClosed() { return false; }
          public int getRow() { return 0; }
          public void closeResultSet() {}
        };
      }
      public Graph createGraphRepresentation(int start, int size) {
        List<Edge> edges = new ArrayList<>();
        Set<Vertex> vertices = new LinkedHashSet<>();
        // A page covers rows start to start+size-1, clipped to the three rows, so start 1 with
        // size 1 gives only the row b,c.
        for (List<Object> r : ROWS.subList(start, Math.min(ROWS.size(), start + size))) {
          edges.add(new Edge("e" + r.get(0), r.get(0), r.get(1), false, List.of("knows"),
              List.of(new Property("w", "1", false)), List.of()));
          // Vertex is a value type, so the set keeps a vertex shared by two rows only once.
          r.forEach(id -> vertices.add(new Vertex(id, List.of("person"),
              List.of(new Property("name", id.toString().toUpperCase(), true)), List.of("g"))));
        }
        return new Graph(vertices, edges, List.of(new Path("a", "c")));
      }
      public boolean hasGraph() { return graph; }
      public boolean isText() { return text != null; }
      public String getTextResult() { return text; }
      public String getGraphName() { return "G"; }
      public String getGraphSchemaName() { return "S"; }
      public String getResultSetId() { return "rs1"; }
      public long getNumResults() { return ROWS.size(); }
    };
  }

  static JsonNode j(String json) throws Exception {
    // Single quotes allow JSON literals in Java strings without escapes.
    return M.readTree(json.replace('\'', '"'));
  }

  static JsonNode format(Formatter<Result> f, EnhancedResultSet rs, ResultType type, String... props) throws Exception {
    Map<String, Object> p = new HashMap<>();
    for (int i = 0; i < props.length; i += 2) {
      p.put(props[i], props[i + 1]);
    }
    Result r = f.format(rs, p);
    assertEquals(type, r.getType());
    // A TEXT result carries plain text rather than JSON, so it is wrapped instead of parsed.
    return type == TEXT ? new TextNode(r.getJson()) : M.readTree(r.getJson());
  }

  @Test
  void dataStudioFormatter() throws Exception {
    DataStudioFormatter f = new DataStudioFormatter();
    EnhancedResultSet rs = result(true, null);
    // %S upper-cases the id for the name value, so vertex b gets the name B.
    String v = "{'id':'%s','labels':['person'],'properties':[{'name':'name','value':'%S','selected':true}],'groups':['g']}";
    // Page start 1, size 1 yields vertices b and c, edge eb and the table row b,c. totalNumResults
    // still counts all three rows.
    assertEquals(j("{'graph':{'idType':'string','vertices':[" + String.format(v, "b", "b") + "," + String.format(v, "c", "c")
        + "],'edges':[{'id':'eb','source':'b','target':'c','undirected':false,'labels':['knows'],"
        + "'properties':[{'name':'w','value':'1','selected':false}],'groups':[]}],'paths':[{'src':'a','dest':'c'}],"
        + "'totalNumResults':3,'graphOwner':'S','graphName':'G'},"
        + "'name':'G','schema':'S','resultSetId':'rs1','table':'SRC\\tDST\\nb\\tc'}"),
        format(f, rs, NETWORK, "start", "1", "size", "1", "graphviz.formatter.table.maxRows", "1"));
    // Without start and size the graph holds all three edges. The table is expected to hold two
    // rows, matching pgx.maxResults, even though table.maxRows is 1.
    JsonNode all = format(f, rs, NETWORK, "pgx.maxResults", "2", "graphviz.formatter.table.maxRows", "1");
    assertEquals(3, all.at("/graph/edges").size());
    assertEquals("SRC\tDST\na\tb\nb\tc", all.get("table").asText());
    assertFalse(format(f, rs, NETWORK, "includeTable", "false").has("table"));
    // Only the table form is expected both with the network turned off and for a result with no
    // graph, and it holds all three rows.
    JsonNode table = j("{'totalNumResults':3,'table':'SRC\\tDST\\na\\tb\\nb\\tc\\nc\\ta'}");
    assertEquals(table, format(f, rs, TABLE, "includeNetwork", "false"));
    assertEquals(table, format(f, result(false, null), TABLE));
    assertEquals("done", format(f, result(false, "done"), TEXT).asText());
  }

  @Test
  void gvtFormatter() throws Exception {
    EnhancedResultSet rs = result(true, null);
    // The GVT form keeps the page's vertices and edge but gives properties as a name-to-value map,
    // with no groups, selection flags or paths.
    JsonNode graph = format(new GvtFormatter(), rs, NETWORK, "start", "1", "size", "1").get("graph");
    assertEquals(j("{'vertices':[{'id':'b','properties':{'name':'B'},'labels':['person']},"
        + "{'id':'c','properties':{'name':'C'},'labels':['person']}],"
        + "'edges':[{'id':'eb','properties':{'w':'1'},'labels':['knows'],'source':'b','target':'c'}],"
        + "'numResults':3,'graphOwner':'S','graphName':'G'}"), graph);
    // A ResultGraph built directly with start 1, size 1 and the same owner and name must equal the
    // deserialized output.
    assertEquals(new ResultGraph().fromEnhancedResultSet(rs, 1, 1, "S", "G"), M.treeToValue(graph, ResultGraph.class));
  }
}
