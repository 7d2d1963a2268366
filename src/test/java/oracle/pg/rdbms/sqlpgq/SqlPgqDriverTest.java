/*
 * Tests SqlPgqDriver on a small FRIENDS property graph reached through an OracleDataSource. The
 * graph's metadata rows are inserted straight into the ALL_PROPERTY_GRAPHS and ALL_PG_* tables.
 * fillDatabase points standin.h2.url at a uniquely named in-memory H2 database in Oracle mode
 * before the first connection, builds three PERSONS and two KNOWS edges once, and all tests share
 * that data. execute() merges per-call properties over PROPS, whose datasource entry tells the
 * driver where to connect. Tests that change standin.db.version or standin.h2.url restore the
 * earlier value afterwards.
 */
package oracle.pg.rdbms.sqlpgq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import oracle.datastudio.graphviz.formatter.DataStudioFormatter;
import oracle.jdbc.pool.OracleDataSource;
import oracle.pg.rdbms.sqlpgq.exception.SqlPgqVisualizationException;
import oracle.pgx.graphviz.driver.CursorWrapper;
import oracle.pgx.graphviz.driver.GraphName;
import oracle.pgx.graphviz.formatter.Result;
import oracle.pgx.graphviz.formatter.ResultType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SqlPgqDriverTest {
  /**
   * Parses the JSON text of results so fields can be checked one by one.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();
  /** Rows of KNOWS with the edge id of each, as VERTEX_ID/EDGE_ID would project it. */
  private static final String EDGES = "SELECT JSON_OBJECT('GRAPH_OWNER' VALUE 'SCOTT', 'GRAPH_NAME' "
      + "VALUE 'FRIENDS', 'ELEM_TABLE' VALUE 'KNOWS', 'KEY_VALUE' VALUE JSON_OBJECT('ID' VALUE ID)) "
      + "AS E, SINCE FROM KNOWS ORDER BY ID";
  /**
   * The value of standin.h2.url before the tests, or null if it was unset, so restoreUrl can put
   * it back.
   */
  private static String savedUrl;

  /** Remembers the last connection it gave. */
  static class Source extends OracleDataSource {
    /**
     * The last connection handed out, so tests can check that the driver closed it.
     */
    Connection last;

    @Override
    public Connection getConnection() throws SQLException {
      return last = super.getConnection();
    }
  }

  private static final Source SOURCE = new Source();
  /**
   * A mutable HashMap so execute() can copy it and add keys; the datasource entry is how the
   * driver gets its connections.
   */
  private static final Map<String, Object> PROPS = new HashMap<>(Map.of("datasource", SOURCE));
  private static SqlPgqDriver driver;

  @BeforeAll
  static void fillDatabase() throws Exception {
    // The UUID gives each run its own database, and DB_CLOSE_DELAY=-1 keeps the in-memory data
    // alive after connections close, which the shared tables need between tests.
    savedUrl = System.setProperty("standin.h2.url",
        "jdbc:h2:mem:" + UUID.randomUUID() + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
    SOURCE.setURL("jdbc:oracle:thin:@localhost:1521/graphs");
    SOURCE.setUser("scott");
    SOURCE.setPassword("tiger");
    try (Connection c = SOURCE.getConnection(); Statement st = c.createStatement()) {
      // KNOWS rows 10 and 11 link person 1 to 2 and person 2 to 3, and ALL_PG_EDGE_RELATIONSHIPS
      // maps SRC and DST to PERSONS.ID as source and destination.
      for (String sql : new String[] {
          "CREATE TABLE PERSONS(ID INT PRIMARY KEY, NAME VARCHAR(20))",
          "CREATE TABLE KNOWS(ID INT PRIMARY KEY, SRC INT, DST INT, SINCE INT)",
          "INSERT INTO PERSONS VALUES (1, 'Ann'), (2, 'Bob'), (3, 'Cy')",
          "INSERT INTO KNOWS VALUES (10, 1, 2, 2001), (11, 2, 3, 2002)",
          "INSERT INTO ALL_PROPERTY_GRAPHS VALUES ('SCOTT', 'FRIENDS')",
          "INSERT INTO ALL_PG_ELEMENTS VALUES ('SCOTT', 'FRIENDS', 'PERSONS', 'VERTEX', 'SCOTT', "
              + "'PERSONS'), ('SCOTT', 'FRIENDS', 'KNOWS', 'EDGE', 'SCOTT', 'KNOWS')",
          "INSERT INTO ALL_PG_ELEMENT_LABELS VALUES ('SCOTT', 'FRIENDS', 'PERSONS', 'PERSON'), "
              + "('SCOTT', 'FRIENDS', 'KNOWS', 'KNOWS')",
          "INSERT INTO ALL_PG_PROP_DEFINITIONS VALUES ('SCOTT', 'FRIENDS', 'PERSONS', 'NAME', 'NAME'), "
              + "('SCOTT', 'FRIENDS', 'KNOWS', 'SINCE', 'SINCE')",
          "INSERT INTO ALL_PG_EDGE_RELATIONSHIPS VALUES ('SCOTT', 'FRIENDS', 'KNOWS', 'PERSONS', "
              + "'SOURCE', 'SRC', 'ID', 1), ('SCOTT', 'FRIENDS', 'KNOWS', 'PERSONS', 'DESTINATION', "
              + "'DST', 'ID', 1)"}) {
        st.execute(sql);
      }
    }
    // A single driver is built once and used by every test.
    driver = new SqlPgqDriver(PROPS);
  }

  @AfterAll
  static void restoreUrl() {
    restore("standin.h2.url", savedUrl);
  }

  static void restore(String key, String value) {
    // setProperty refuses a null value, so an originally unset property has to be cleared instead.
    if (value == null) {
      System.clearProperty(key);
    } else {
      System.setProperty(key, value);
    }
  }

  private static Result execute(String query, Map<String, Object> extra) {
    Map<String, Object> props = new HashMap<>(PROPS);
    props.putAll(extra);
    // The schema is null and the graph is FRIENDS; orElseThrow fails the test if the driver gives
    // no result.
    return driver.execute(query, null, "FRIENDS", props).orElseThrow();
  }

  private static String message(String query, Map<String, Object> extra) {
    // Returns the message of whatever RuntimeException execute throws.
    return assertThrows(RuntimeException.class, () -> execute(query, extra)).getMessage();
  }

  @Test
  void graphsAndTheirSchema() throws Exception {
    // The only graph in the metadata is SCOTT.FRIENDS.
    assertEquals(List.of(new GraphName("SCOTT", "FRIENDS")), List.copyOf(driver.getGraphs(PROPS)));
    Map<?, ?> schema = driver.getGraphSchema("SCOTT", "FRIENDS", PROPS);
    assertEquals("FRIENDS", schema.get("name"));
    // Each element lists its qualified object, labels and properties, and the edge element also
    // names its source and destination elements.
    assertEquals(List.of(Map.of("name", "PERSONS", "kind", "VERTEX", "object", "SCOTT.PERSONS",
        "labels", List.of("PERSON"), "properties", List.of("NAME")), Map.of("name", "KNOWS", "kind",
        "EDGE", "object", "SCOTT.KNOWS", "labels", List.of("KNOWS"), "properties", List.of("SINCE"),
        "source", "PERSONS", "destination", "PERSONS")), schema.get("elements"));
    // a database whose DUAL has no row gives no JSON at all
    try (Connection c = SOURCE.getConnection(); Statement st = c.createStatement()) {
      // Creating an empty SYS.DUAL leaves the schema query without a row; the finally block drops
      // it so later tests see the database as before.
      st.execute("CREATE TABLE SYS.DUAL(X INT)");
      try {
        assertEquals("JSON Schema returned by the database was invalid.", assertThrows(
            IllegalArgumentException.class, () -> driver.getGraphSchema("SCOTT", "FRIENDS", PROPS))
            .getMessage());
      } finally {
        st.execute("DROP TABLE SYS.DUAL");
      }
    }
  }

  @Test
  void executeGivesTheGraphOfTheIdsProjected() throws Exception {
    // EDGES projects rows 10 and 11 as KNOWS elements, and the driver resolves their endpoints
    // into vertices 1, 2 and 3 plus two edges.
    Result result = execute(EDGES, Map.of());
    assertEquals(ResultType.NETWORK, result.getType());
    JsonNode json = MAPPER.readTree(result.getJson());
    assertEquals("SCOTT", json.get("schema").asText());
    assertEquals("FRIENDS", json.get("name").asText());
    assertNotNull(json.get("resultSetId"));
    // The table text is a header line plus one line per row: 1 + 2 = 3.
    assertEquals(3, json.get("table").asText().split("\n").length);
    JsonNode graph = json.get("graph");
    assertEquals(3, graph.get("vertices").size());
    assertEquals(2, graph.get("edges").size());
    // numResults counts the rows of the query, which is 2.
    assertEquals(2, graph.get("numResults").asInt());
    JsonNode edge = graph.get("edges").get(0);
    assertEquals(2001, edge.get("properties").get("SINCE").asInt());
    // The first edge, ID 10 with SINCE 2001, starts at person 1, the first vertex.
    assertEquals(graph.get("vertices").get(0).get("id"), edge.get("source"));
    assertEquals("Bob", graph.get("vertices").get(1).get("properties").get("NAME").asText());
  }

  @Test
  void executeFallsBackAndRefuses() throws Exception {
    // Without element ids in the rows, the driver falls back to a TABLE result whose rows are
    // joined by newlines.
    Result table = execute("SELECT NAME FROM PERSONS ORDER BY ID", Map.of());
    assertEquals(new Result(ResultType.TABLE, "{\"table\":\"NAME\\nAnn\\nBob\\nCy\"}"), table);
    // A query with an empty select list gives the plain success text.
    assertEquals(new Result(ResultType.TEXT, SqlPgqDriver.EXECUTION_SUCCESS_MESSAGE),
        execute("SELECT FROM PERSONS", Map.of()));
    // With only two rows, start 2 leaves nothing to show.
    assertEquals("The result is empty.", message(EDGES, Map.of("start", 2)));
    // With the ONE ROW PER VERTEX marker in the query text, the same start gives the
    // one-row-per-step error instead.
    assertEquals(SqlPgqDriver.ONE_ROW_PER_STEP__ERROR_MESSAGE,
        message(EDGES + " -- ONE ROW PER VERTEX", Map.of("start", 2)));
    // An unknown formatter class name is refused.
    assertEquals("The formatter specified does not exist",
        message(EDGES, Map.of("graphviz.formatter.class", "Nope")));
    // Reporting database version 23.3 makes graph execution refuse; the old value is restored in
    // finally.
    String version = System.setProperty("standin.db.version", "23.3");
    try {
      assertEquals("This feature is only supported on Oracle Database version 23.4 or newer",
          message(EDGES, Map.of()));
    } finally {
      restore("standin.db.version", version);
    }
  }

  @Test
  void executeWithTheDataStudioFormatter() throws Exception {
    Map<String, Object> dataStudio =
        Map.of("graphviz.formatter.class", DataStudioFormatter.class.getName(), "size", 1);
    JsonNode network = MAPPER.readTree(execute(EDGES, dataStudio).getJson());
    assertEquals("SCOTT", network.get("schema").asText());
    assertEquals("FRIENDS", network.get("name").asText());
    JsonNode graph = network.get("graph");
    // One row gives one edge and its two endpoints, while totalNumResults still counts both rows.
    assertEquals(2, graph.get("vertices").size());
    assertEquals(1, graph.get("edges").size());
    assertEquals(2, graph.get("totalNumResults").asInt());
    // This formatter writes properties as a list of name and value objects.
    assertEquals("Ann", graph.get("vertices").get(0).get("properties").get(0).get("value").asText());
    Result table = execute("SELECT NAME FROM PERSONS ORDER BY ID", dataStudio);
    assertEquals(ResultType.TABLE, table.getType());
    // The table output also carries totalNumResults, 3 for three persons.
    assertEquals(Map.of("table", "NAME\nAnn\nBob\nCy", "totalNumResults", 3),
        MAPPER.readValue(table.getJson(), Map.class));
    // The success message is returned as the result text itself.
    assertEquals(SqlPgqDriver.EXECUTION_SUCCESS_MESSAGE,
        execute("SELECT FROM PERSONS", dataStudio).getJson());
  }

  @Test
  void executeAsync() throws Exception {
    assertEquals(ResultType.NETWORK,
        driver.executeAsync(EDGES, null, "FRIENDS", PROPS).get().orElseThrow().getType());
  }

  @Test
  void cursorWrappers() throws Exception {
    // The lowercase one-row-per-step marker in the query text sets isHasOneRowPerStep.
    CursorWrapper wrapper = driver.createCursorWrapper("c1", EDGES + " -- one row per step", PROPS);
    assertEquals(List.of("E", "SINCE"), wrapper.getResultTable().getHeader());
    assertNotNull(wrapper.getCursorId());
    assertTrue(wrapper.isHasOneRowPerStep());
    wrapper.close();
    // Closing the wrapper closes the connection it took.
    assertTrue(SOURCE.last.isClosed());
    CursorWrapper plain = driver.createCursorWrapper("c2", "SELECT FROM PERSONS", PROPS);
    // A query with an empty select list gets no cursor id.
    assertNull(plain.getCursorId());
    assertFalse(plain.isHasOneRowPerStep());
    plain.close();
    // A failing query throws SqlPgqVisualizationException and still closes its connection.
    assertThrows(SqlPgqVisualizationException.class,
        () -> driver.createCursorWrapper("c3", "SELECT * FROM NOWHERE", PROPS));
    assertTrue(SOURCE.last.isClosed());
    // The async variant reports the same failure wrapped in ExecutionException.
    assertInstanceOf(SqlPgqVisualizationException.class, assertThrows(ExecutionException.class,
        () -> driver.createCursorWrapperAsync("c4", "SELECT * FROM NOWHERE", PROPS).get()).getCause());
  }

  @Test
  void getVersion() throws SQLException {
    String version = System.setProperty("standin.db.version", "23.5");
    try {
      // getVersion returns the version string the database reports.
      assertEquals("23.5", driver.getVersion(PROPS));
    } finally {
      restore("standin.db.version", version);
    }
  }
}
