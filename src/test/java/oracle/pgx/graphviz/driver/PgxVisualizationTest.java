/*
 * A small labelled graph is built in an embedded engine, together with a subgraph taken from it
 * and a graph of the same name published from another session. Visualization is then driven
 * through PgxDriver, PgxVisualQuery and PgxVisualization. Driver results are checked as network or
 * table JSON under two formatters, with paging and error reporting. Expand and smart expand are
 * checked by the edge and vertex ids they return. Helpers read single-quoted JSON, collect element
 * ids and strip the notebook prefix. The fixtures are created once and shared by all tests.
 */
package oracle.pgx.graphviz.driver;

import static oracle.pgx.graphviz.driver.PgxVisualizationUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import oracle.datastudio.graphviz.formatter.DataStudioFormatter;
import oracle.datastudio.graphviz.gvt.GvtFormatter;
import oracle.graphviz.pgql.exception.GraphVisualizationExecutionException;
import oracle.pgql.lang.PgqlException;
import oracle.pgx.api.Pgx;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxSession;
import oracle.pgx.api.ServerInstance;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.AbstractConfig;
import oracle.pgx.config.PartitionedGraphConfig;
import oracle.pgx.graphviz.driver.exception.VisualQueryException;
import oracle.pgx.graphviz.driver.exception.VisualizationException;
import oracle.pgx.graphviz.driver.expandGraph.ExpandConditions;
import oracle.pgx.graphviz.driver.expandGraph.ExpandTemplate;
import oracle.pgx.graphviz.driver.pgxPreparedStatement.parameters.ArrayParameter;
import oracle.pgx.graphviz.driver.pgxPreparedStatement.parameters.Parameter;
import oracle.pgx.graphviz.formatter.Formatter;
import oracle.pgx.graphviz.formatter.Result;
import oracle.pgx.graphviz.formatter.ResultType;
import oracle.pgx.graphviz.library.QueryEnhancer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Queries, expand and smart expand on an embedded engine, through PgxDriver and a QueryEnhancer. */
class PgxVisualizationTest {
  static final ObjectMapper M = new ObjectMapper();
  /**
   * Vertex id 1 as the single expand start, in the string form the expand calls take.
   */
  static final String[] ALICE = {"1"};
  static final String KNOWS = "SELECT a, e, b.name FROM MATCH (a)-[e]->(b) WHERE has_label(e, 'knows')";
  /**
   * One embedded instance serves every session in this class, including the publisher and other
   * sessions.
   */
  static ServerInstance instance = Pgx.getInstance(Pgx.EMBEDDED_URL);
  static PgxSession session;
  static PgxGraph social;
  /**
   * driver and enhancer are shared; run builds a fresh QueryEnhancer per call so that the
   * formatter can differ.
   */
  static PgxDriver driver = new PgxDriver(instance, new HashMap<>());
  static QueryEnhancer<Result> enhancer = new QueryEnhancer<>(driver, new DataStudioFormatter());
  static PgxVisualization viz;
  /**
   * other belongs to a session that builds no graph, so a lookup of social there can only find the
   * published one.
   */
  static PgxVisualization other;

  /** Persons 1-3 and city 4; edges 0: 1 knows 2, 1: 2 knows 3, 2: 1 lives_in 4, 3: 3 lives_in 4. */
  @BeforeAll
  static void graphs() throws Exception {
    session = instance.createSession("test");
    social = session.createGraphBuilder()
        .addVertex(1L, Map.of("name", "Alice", "age", 31), "person")
        .addVertex(2L, Map.of("name", "Bob", "age", 27), "person")
        .addVertex(3L, Map.of("name", "Carol", "age", 45), "person")
        .addVertex(4L, Map.of("name", "Paris"), "city")
        .addEdge(1L, 2L, "knows", Map.of("since", 2015))
        .addEdge(2L, 3L, "knows", Map.of("since", 2020))
        .addEdge(1L, 4L, "lives_in", Map.of())
        .addEdge(3L, 4L, "lives_in", Map.of())
        .build("social");
    // Describes sub as taken from social by a query that matches only vertex 1; subgraphOf records
    // social as its parent for the expand test.
    PartitionedGraphConfig offloaded = AbstractConfig.fromJson(PartitionedGraphConfig.class,
        "{\"source_type\": \"pg_pgql\", \"source_name\": \"social\", \"queries\": [\"MATCH (v) WHERE id(v) = 1\"]}");
    session.createGraphBuilder().addVertex(1L, Map.of(), "person").subgraphOf(social, offloaded).build("sub");
    // A different graph, also named social, with vertices 1 and 9 and one edge with id 7, is
    // published so that the order of name lookups can be tested.
    instance.createSession("publisher").createGraphBuilder().addVertex(1L, Map.of()).addVertex(9L, Map.of())
        .addEdge(7L, 1L, 9L, "knows", Map.of()).build("social").publish();
    viz = new PgxVisualization(session, new Properties(), enhancer);
    other = new PgxVisualization(instance.createSession("other"), new Properties(), enhancer);
  }

  /**
   * Extra arguments are read as key, value pairs; an odd count, such as 3, reads past the end at
   * index 3 and throws ArrayIndexOutOfBoundsException.
   */
  static Map<String, Object> request(QueryEnhancer<Result> enhancer, String... more) {
    Map<String, Object> props = new HashMap<>(Map.of(Driver.SESSION_ID_PROPERTY, session.getId(),
        Driver.QUERY_ENHANCER, enhancer));
    for (int i = 0; i < more.length; i += 2) {
      props.put(more[i], more[i + 1]);
    }
    return props;
  }

  /**
   * Runs a query on social with the given formatter, checks the result type and removes
   * resultSetId, so results from separate runs can be compared whole.
   */
  static JsonNode run(PgxDriver driver, Formatter<Result> formatter, ResultType type, String query, String... more)
      throws Exception {
    Result r = driver.execute(query, null, "social", request(new QueryEnhancer<>(driver, formatter), more)).get();
    assertEquals(type, r.getType());
    ObjectNode json = (ObjectNode) M.readTree(r.getJson());
    json.remove("resultSetId");
    return json;
  }

  static JsonNode j(String json) throws Exception {
    return M.readTree(json.replace('\'', '"'));
  }

  /**
   * Collects each element's id as text into a set, so element order does not matter.
   */
  static Set<String> ids(JsonNode elements) {
    return StreamSupport.stream(elements.spliterator(), false).map(e -> e.get("id").asText()).collect(Collectors.toSet());
  }

  /** The graph of a notebook's %network output. */
  static JsonNode graph(String network) throws Exception {
    // The 9 skips the "%network " prefix, which is eight characters plus a space.
    assertTrue(network.startsWith("%network "), network);
    return M.readTree(network.substring(9)).get("graph");
  }

  static Set<String> edges(String network) throws Exception {
    return ids(graph(network).get("edges"));
  }

  /**
   * Returns the message of whatever exception the call throws, and fails if it throws none.
   */
  static String message(Executable call) {
    return assertThrows(Exception.class, call).getMessage();
  }

  static ExpandTemplate template(String json) throws Exception {
    return M.readValue(json.replace('\'', '"'), ExpandTemplate.class);
  }

  @Test
  void runQueryForVisualization() throws Exception {
    JsonNode network = run(driver, new DataStudioFormatter(), ResultType.NETWORK, KNOWS);
    // Rows follow the two knows edges: edge 0 from vertex 1 to 2 and edge 1 from vertex 2 to 3.
    assertEquals("a\te\tb.name\nPgxVertex[ID=1]\tPgxEdge[ID=0]\tBob\nPgxVertex[ID=2]\tPgxEdge[ID=1]\tCarol",
        network.get("table").asText());
    assertEquals("social", network.get("name").asText());
    JsonNode graph = network.get("graph");
    assertEquals(2, graph.get("totalNumResults").asInt());
    assertEquals(Set.of("1", "2", "3"), ids(graph.get("vertices")));
    // Vertex 2 is bound to a in one row and to b in the other, hence both groups; name is marked
    // selected because the query projects b.name.
    assertEquals(j("{'id':2,'labels':['person'],'properties':[{'name':'name','value':'Bob','selected':true},"
        + "{'name':'age','value':'27','selected':false}],'groups':['a','b']}"), graph.at("/vertices/1"));
    assertEquals(j("{'id':1,'source':2,'target':3,'undirected':false,'labels':['knows'],"
        + "'properties':[{'name':'since','value':'2020','selected':false}],'groups':['e']}"), graph.at("/edges/1"));

    // start 1 and size 1 keep only the second row (edge 1, vertices 2 and 3), while
    // totalNumResults still counts both rows.
    JsonNode page = run(driver, new DataStudioFormatter(), ResultType.NETWORK, KNOWS, "start", "1", "size", "1")
        .get("graph");
    assertEquals(Set.of("2", "3"), ids(page.get("vertices")));
    assertEquals(Set.of("1"), ids(page.get("edges")));
    assertEquals(2, page.get("totalNumResults").asInt());

    // GvtFormatter writes properties as an object and reports numResults rather than
    // totalNumResults.
    JsonNode gvt = run(driver, new GvtFormatter(), ResultType.NETWORK, KNOWS).get("graph");
    assertEquals(j("{'id':1,'properties':{'name':'Alice','age':'31'},'labels':['person']}"), gvt.at("/vertices/0"));
    assertEquals(2, gvt.get("numResults").asInt());

    // Vertices 1 (age 31) and 3 (age 45) pass age > 30; vertex 2, aged 27, and vertex 4, which has
    // no age, do not.
    assertEquals(j("{'table':'v.name\\nAlice\\nCarol','totalNumResults':2}"),
        run(driver, new DataStudioFormatter(), ResultType.TABLE, "SELECT v.name FROM MATCH (v) WHERE v.age > 30"));
    // An aggregate over all four vertices gives a table under the Gvt formatter as well.
    assertEquals(j("{'table':'n\\n4','totalNumResults':1}"),
        run(driver, new GvtFormatter(), ResultType.TABLE, "SELECT COUNT(*) AS n FROM MATCH (v)"));
    // distinct rows stay a table; an upper-case graph name is found as the expand calls find it
    assertEquals(j("{'table':'a\\nPgxVertex[ID=1]\\nPgxVertex[ID=2]\\nPgxVertex[ID=3]','totalNumResults':3}"),
        run(driver, new DataStudioFormatter(), ResultType.TABLE, "SELECT DISTINCT a FROM MATCH (a)-[e]->(b)"));
    assertEquals(ResultType.NETWORK, driver.execute(KNOWS, null, "SOCIAL", request(enhancer)).get().getType());

    // a driver whose result sets can be iterated again reads them without the cache, to the same result
    PgxDriver twice = new PgxDriver(instance, new HashMap<>()) {
      @Override
      public boolean supportsMultipleIterations() {
        return true;
      }
    };
    assertEquals(network, run(twice, new DataStudioFormatter(), ResultType.NETWORK, KNOWS));
  }

  @Test
  void malformedAndFailingQueries() throws Exception {
    Map<String, Object> props = request(enhancer);
    // These three errors are thrown by execute itself, before any future is returned.
    assertTrue(message(() -> driver.execute("SELECT FROM MATCH (v)", null, "social", props)).startsWith("Syntax error"));
    assertEquals("Not a SELECT query: MATCH (v)", message(() -> driver.execute("MATCH (v)", null, "social", props)));
    assertEquals("No graph given for the query: SELECT v FROM MATCH (v)",
        message(() -> driver.execute("SELECT v FROM MATCH (v)", null, null, props)));
    // executeAsync returns a future of a future, hence the double get. A query that fails while
    // running surfaces as an ExecutionException whose cause, GraphVisualizationExecutionException,
    // wraps the PgqlException.
    assertEquals(ResultType.NETWORK, driver.executeAsync(KNOWS, null, "social", props).get().get().getType());
    ExecutionException e = assertThrows(ExecutionException.class,
        () -> driver.executeAsync("SELECT x FROM MATCH (v)", null, "social", props).get());
    assertInstanceOf(GraphVisualizationExecutionException.class, e.getCause());
    assertInstanceOf(PgqlException.class, e.getCause().getCause());
    assertEquals("Unknown variable x", e.getCause().getCause().getMessage());
  }

  @Test
  void notebookQueries() throws Exception {
    // queryPgql returns notebook text: a %network or %table prefix followed by JSON.
    PgxVisualQuery notebook = new PgxVisualQuery(new Properties(), session, enhancer);
    // The array parameter binds ids 1 and 3 to the single placeholder at position 1.
    String network = notebook.queryPgql(social, "SELECT v FROM MATCH (v) WHERE id(v) IN ?",
        List.of(new ArrayParameter(1, List.of(1L, 3L))));
    assertEquals(Set.of("1", "3"), ids(graph(network).get("vertices")));
    // The value 40 is given as a string and typed INTEGER by the parameter, so only vertex 3, aged
    // 45, matches.
    String table = notebook.queryPgql(social, "SELECT v.name FROM MATCH (v) WHERE v.age > ?",
        List.of(Parameter.createParameter("40", PropertyType.INTEGER, 1)));
    assertTrue(table.startsWith("%table "), table);
    assertEquals(j("{'table':'v.name\\nCarol','totalNumResults':1}"), M.readTree(table.substring(7)));
    // Without a graph argument, the graph is named in the query's FROM clause.
    String city = notebook.queryPgql("SELECT v FROM social MATCH (v) WHERE has_label(v, 'city')");
    assertEquals(Set.of("4"), ids(graph(city).get("vertices")));
    // A query with a placeholder but an empty parameter list is refused.
    assertThrows(VisualQueryException.class,
        () -> notebook.queryPgql(social, "SELECT v FROM MATCH (v) WHERE id(v) = ?", List.of()));
  }

  @Test
  void expand() throws Exception {
    // One hop from vertex 1 reaches vertex 2 by edge 0 and vertex 4 by edge 2.
    String oneHop = viz.expandGraph("social", ALICE, 1, Map.of());
    assertEquals(Set.of("0", "2"), edges(oneHop));
    assertEquals(Set.of("1", "2", "4"), ids(graph(oneHop).get("vertices")));
    // From vertex 2, both incoming edge 0 and outgoing edge 1 are found, so expansion follows
    // edges in either direction.
    String fromBob = viz.expandGraph("social", new String[] {"2"}, 1, Map.of());
    assertEquals(Set.of("0", "1"), edges(fromBob));
    // edge 0 (1 knows 2), matched from its destination, keeps its direction
    JsonNode knows = graph(fromBob).get("edges").findParents("id").stream().filter(e -> e.get("id").asInt() == 0)
        .findFirst().orElseThrow();
    assertEquals(List.of(1, 2, false), List.of(knows.get("source").asInt(), knows.get("target").asInt(),
        knows.get("undirected").asBoolean()));
    // Two hops from vertex 2 add edge 2 through vertex 1 and edge 3 through vertex 3, covering all
    // four edges.
    assertEquals(Set.of("0", "1", "2", "3"), edges(viz.expandGraph("SOCIAL", new String[] {"2"}, 2, Map.of())));
    // The exact name and its upper-case form resolve, but a mixed-case form such as Social does
    // not.
    assertEquals("Could not find Graph 'Social'", message(() -> viz.expandGraph("Social", ALICE, 1, Map.of())));
    assertEquals("Could not find Graph 'nope'", message(() -> viz.expandGraph("nope", ALICE, 1, Map.of())));
    assertEquals("No vertex ids provided.", message(() -> viz.expandGraph("social", new String[0], 1, Map.of())));
    // 0 and 6 are the values just outside the accepted range of 1 to 5.
    for (int hops : new int[] {0, 6}) {
      assertEquals("Number of hops must be strictly positive and less than 6",
          message(() -> viz.expandGraph("social", ALICE, hops, Map.of())));
    }
    // the session's own graph comes before the published one of the same name
    assertEquals(Set.of("7"), edges(other.expandGraph("social", ALICE, 1, Map.of())));
    // an offloaded subgraph is first expanded from the graph it was taken from
    assertEquals(Set.of("0", "2"), edges(viz.expandGraph("sub", ALICE, 1, Map.of())));
  }

  @Test
  void smartExpand() throws Exception {
    // Walks up to 3 hops along knows edges and keeps destinations whose age exceeds the value
    // filled into %s.
    String knows = "{'numberOfHops':3,'navigation':{'operator':'AND','conditions':[{'component':'edge',"
        + "'property':'label','operator':'=','value':'knows'}]},'destination':{'operator':'OR','conditions':"
        + "[{'component':'vertex','property':'age','operator':'>','value':'%s'}]}}";
    // From vertex 1, knows edges lead to 2 (age 27) and then 3 (age 45); only 3 passes age > 40,
    // so the path edges 0 and 1 are returned.
    assertEquals(Set.of("0", "1"), edges(viz.smartExpandGraph("social", ALICE, template(String.format(knows, 40)),
        Map.of())));
    // The lower-case or is accepted like OR: an edge may be followed if its since is at least 2020
    // or it is lives_in. The %s slot can add numberOfHops.
    String either = "{%s'navigation':{'operator':'or','conditions':[{'component':'edge','property':'since',"
        + "'operator':'>=','value':'2020'},{'component':'edge','property':'label','operator':'=','value':'lives_in'}]},"
        + "'destination':{'operator':'AND','conditions':[{'component':'vertex','property':'id','operator':'=',"
        + "'value':'3'}]}}";
    // Edge 0 (since 2015) fails the navigation condition, so the only route from 1 to 3 is
    // lives_in edge 2 to city 4 and edge 3 back to vertex 3.
    assertEquals(Set.of("2", "3"), edges(viz.smartExpandGraph("social", ALICE, template(String.format(either, "")),
        Map.of())));
    // With one hop, vertex 3 cannot be reached, and the result is an empty string rather than an
    // empty graph.
    assertEquals("", viz.smartExpandGraph("social", ALICE, template(String.format(either, "'numberOfHops':1,")),
        Map.of()));

    ExpandTemplate bad = template(String.format(knows, 40));
    // The template is changed in place for each failure case. A bad combinator such as XOR arrives
    // wrapped in VisualizationException, while a bad comparison such as LIKE throws
    // IllegalArgumentException directly.
    bad.navigation.operator = "XOR";
    VisualizationException e = assertThrows(VisualizationException.class,
        () -> viz.smartExpandGraph("social", ALICE, bad, Map.of()));
    assertEquals("Invalid condition operator 'XOR': use AND or OR", e.getCause().getMessage());
    bad.navigation.operator = "AND";
    bad.destination.conditions.get(0).operator = "LIKE";
    assertThrows(IllegalArgumentException.class, () -> viz.smartExpandGraph("social", ALICE, bad, Map.of()));
    // The value is converted to the property's type, INTEGER for age, and refused when that
    // conversion fails.
    assertEquals("'old' is not a INTEGER value",
        message(() -> viz.smartExpandGraph("social", ALICE, template(String.format(knows, "old")), Map.of())));
    // The empty-id check runs before the template is examined, since bad still carries the invalid
    // LIKE here.
    assertEquals("At least one vertex id must be provided",
        message(() -> viz.smartExpandGraph("social", new String[0], bad, Map.of())));
    // The hop count is also checked before the conditions, as LIKE is still present.
    bad.numberOfHops = 0;
    assertEquals("Number of hops must be strictly positive",
        message(() -> viz.smartExpandGraph("social", ALICE, bad, Map.of())));
  }

  @Test
  void graphLoadedFeatureFlagsAndUtils() throws Exception {
    assertTrue(viz.isGraphLoaded("social"));
    assertFalse(viz.isGraphLoaded("nope"));
    assertEquals("{}", viz.getFeatureFlags());
    // With true, a this.-prefixed property becomes s.; other text becomes a quoted literal with
    // single quotes doubled, while a number stays bare.
    assertEquals("s.name", format("this.name", true));
    assertEquals("'this.name is set'", format("this.name is set", false));
    assertEquals("'O''Hara'", format("O'Hara", true));
    assertEquals("42", format("42", false));
    // String ids are quoted with inner quotes doubled. Numeric ids are written bare, and a value
    // that is not a number, such as '1 OR 1=1', is refused.
    assertEquals("id(v) IN ('a','b''c')", getExpandSourceCondition("v", new String[] {"a", "b'c"}, IdType.STRING));
    assertEquals("(1,2)", getExpandSourceCondition(new String[] {"1", "2"}, IdType.LONG));
    assertEquals("Invalid numeric id '1 OR 1=1'",
        message(() -> getExpandSourceCondition(new String[] {"1 OR 1=1"}, IdType.INTEGER)));
    // getEdgesArray accepts a bracketed list of ids or a single bare id.
    assertEquals(Set.of("1", "2"), Set.of(getEdgesArray("[1, 2]")));
    assertArrayEquals(new String[] {"7"}, getEdgesArray("7"));
    // Conditions compile to a WHERE clause over nv and ne, named from the prefix n. Id and label
    // tests become id() and has_label() calls, != becomes <>, the edge property name is
    // double-quoted, 2015 stays unquoted, and the lower-case or joins the parts as OR.
    ExpandConditions conditions = M.readValue(("{'operator':'or','conditions':[{'component':'vertex','property':'id',"
        + "'operator':'!=','value':'a'},{'component':'vertex','property':'label','operator':'!=','value':'city'},"
        + "{'component':'edge','property':'since','operator':'>','value':'2015'}]}").replace('\'', '"'),
        ExpandConditions.class);
    assertEquals("id( nv ) <> 'a' OR not has_label(nv, 'city') OR ne.\"since\" > 2015",
        getSmartExpandPgqlWhereClause("n", conditions, IdType.STRING));
    conditions.operator = "XOR";
    assertThrows(IllegalArgumentException.class, () -> getSmartExpandPgqlWhereClause("n", conditions, IdType.STRING));
  }
}
