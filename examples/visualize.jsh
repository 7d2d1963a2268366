// PGQL results for visualization, on the shell's session: bin/pgx examples/visualize.jsh
import com.fasterxml.jackson.databind.ObjectMapper
import oracle.datastudio.graphviz.formatter.DataStudioFormatter
import oracle.pgx.graphviz.driver.*
import oracle.pgx.graphviz.driver.expandGraph.ExpandTemplate
import oracle.pgx.graphviz.driver.pgxPreparedStatement.parameters.Parameter
import oracle.pgx.graphviz.formatter.Result
import oracle.pgx.graphviz.library.QueryEnhancer

PgxGraph social = session.createGraphBuilder().
    addVertex(1L, Map.of("name", "Alice", "age", 31), "person").
    addVertex(2L, Map.of("name", "Bob", "age", 27), "person").
    addVertex(3L, Map.of("name", "Carol", "age", 45), "person").
    addVertex(4L, Map.of("name", "Paris"), "city").
    addEdge(1L, 2L, "knows", Map.of("since", 2015)).
    addEdge(2L, 3L, "knows", Map.of("since", 2020)).
    addEdge(1L, 4L, "lives_in", Map.of()).
    addEdge(3L, 4L, "lives_in", Map.of()).
    build("social");

// the visualization service's part
PgxDriver driver = new PgxDriver(instance, new HashMap<>());
QueryEnhancer<Result> enhancer = new QueryEnhancer<>(driver, new DataStudioFormatter());
Map<String, Object> request = new HashMap<>(Map.of(Driver.SESSION_ID_PROPERTY, session.getId(), Driver.QUERY_ENHANCER, enhancer));
System.out.println("graphs: " + driver.getGraphs(request));
System.out.println("elements: " + driver.execute("SELECT a, e, b.name FROM MATCH (a)-[e]->(b) WHERE has_label(e, 'knows')", null, "social", request).get().getJson());
System.out.println("values: " + driver.executeAsync("SELECT COUNT(*) AS n FROM MATCH (v)", null, "social", request).get().get().getJson());

// a notebook's part
PgxVisualQuery notebook = new PgxVisualQuery(new Properties(), session, enhancer);
List<Parameter<?>> over30 = List.of(Parameter.createParameter("30", PropertyType.INTEGER, 1));
System.out.println(notebook.queryPgql(social, "SELECT v FROM MATCH (v) WHERE v.age > ?", over30));
System.out.println(notebook.queryPgql(social, "SELECT v.name, v.age FROM MATCH (v) WHERE v.age > ?", over30));

PgxVisualization viz = new PgxVisualization(session, new Properties(), enhancer);
String[] alice = {"1"};
System.out.println("expand 1 hop: " + viz.expandGraph("social", alice, 1, Map.of()));
System.out.println("expand 2 hops: " + viz.expandGraph("SOCIAL", alice, 2, Map.of()));
ExpandTemplate template = new ObjectMapper().readValue("""
    {"numberOfHops": 3,
     "navigation": {"operator": "AND", "conditions": [{"component": "edge", "property": "label", "operator": "=", "value": "knows"}]},
     "destination": {"operator": "OR", "conditions": [{"component": "vertex", "property": "age", "operator": ">", "value": "40"}]}}
    """, ExpandTemplate.class);
System.out.println("smart expand: " + viz.smartExpandGraph("social", alice, template, Map.of()));
try { viz.expandGraph("nope", alice, 1, Map.of()); } catch (Exception e) { System.out.println("refused: " + e.getMessage()); }
System.out.println("loaded: " + viz.isGraphLoaded("social") + ", feature flags: " + viz.getFeatureFlags());
