// SQL property graphs on the database stand-in: bin/pgx --no_connect examples/sqlpgq.jsh
import java.sql.Connection
import java.sql.Statement
import oracle.datastudio.graphviz.formatter.DataStudioFormatter
import oracle.jdbc.pool.OracleDataSource
import oracle.pg.rdbms.AdbGraphClientConfiguration
import oracle.pg.rdbms.sqlpgq.SqlPgqDriver

// the service name of a cloud database
String url = "jdbc:oracle:thin:@localhost:1521/abc_mydb_high.adb.oraclecloud.com";
OracleDataSource ds = new OracleDataSource();
ds.setURL(url);
ds.setUser("scott");
ds.setPassword("tiger");
// a graph and its dictionary rows, as CREATE PROPERTY GRAPH makes them
String g = "'SCOTT', 'SOCIAL'";
try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
  for (String sql : new String[] {
      "CREATE TABLE persons(id INT PRIMARY KEY, name VARCHAR(20))",
      "CREATE TABLE knows(id INT PRIMARY KEY, src INT, dst INT, since INT)",
      "INSERT INTO persons VALUES (1, 'Alice'), (2, 'Bob'), (3, 'Carol')",
      "INSERT INTO knows VALUES (10, 1, 2, 2015), (11, 2, 3, 2020)",
      "INSERT INTO all_property_graphs VALUES (" + g + ")",
      "INSERT INTO all_pg_elements VALUES (" + g + ", 'PERSONS', 'VERTEX', 'SCOTT', 'PERSONS'), (" + g + ", 'KNOWS', 'EDGE', 'SCOTT', 'KNOWS')",
      "INSERT INTO all_pg_element_labels VALUES (" + g + ", 'PERSONS', 'PERSON'), (" + g + ", 'KNOWS', 'KNOWS')",
      "INSERT INTO all_pg_prop_definitions VALUES (" + g + ", 'PERSONS', 'NAME', 'NAME'), (" + g + ", 'KNOWS', 'SINCE', 'SINCE')",
      "INSERT INTO all_pg_edge_relationships VALUES (" + g + ", 'KNOWS', 'PERSONS', 'SOURCE', 'SRC', 'ID', 1), (" + g + ", 'KNOWS', 'PERSONS', 'DESTINATION', 'DST', 'ID', 1)",
      "INSERT INTO v$pdbs VALUES ('{\"DATABASE_NAME\":\"MYDB\",\"PUBLIC_DOMAIN_NAME\":\"adb.eu-frankfurt-1.oraclecloud.com\",\"TENANT_OCID\":\"t1\",\"DATABASE_OCID\":\"d1\"}')"}) {
    st.execute(sql);
  }
}

void show(String what, Object value) {
  System.out.println(what + ": " + value);
}

Map<String, Object> request = new HashMap<>(Map.of("datasource", ds));
SqlPgqDriver driver = new SqlPgqDriver(request);
show("graphs", driver.getGraphs(request));
show("schema", driver.getGraphSchema("SCOTT", "SOCIAL", request));
show("database version", driver.getVersion(request));
// a GRAPH_TABLE query's rows with EDGE_ID(e), written as the JSON it gives
String edges = "SELECT JSON_OBJECT('GRAPH_OWNER' VALUE 'SCOTT', 'GRAPH_NAME' VALUE 'SOCIAL', 'ELEM_TABLE' VALUE 'KNOWS', 'KEY_VALUE' VALUE JSON_OBJECT('ID' VALUE id)) AS e, since FROM knows ORDER BY id";
show("graph", driver.execute(edges, null, "SOCIAL", request).get());
show("no ids", driver.execute("SELECT name FROM persons", null, "SOCIAL", request).get());
show("no columns", driver.execute("SELECT FROM persons", null, "SOCIAL", request).get());
try { driver.execute(edges, null, "SOCIAL", new HashMap<>(Map.of("datasource", ds, "start", 5))); } catch (Exception e) { show("page 5", e.getMessage()); }
Map<String, Object> dataStudio = new HashMap<>(Map.of("datasource", ds, "graphviz.formatter.class", DataStudioFormatter.class.getName(), "size", 1));
show("Data Studio, first row", driver.execute(edges, "SCOTT", "SOCIAL", dataStudio).get());
show("async", driver.executeAsync("SELECT COUNT(*) AS n FROM knows", null, "SOCIAL", request).get().get());
var cursor = driver.createCursorWrapper("connection-1", edges + " -- ONE ROW PER STEP", request);
show("cursor", cursor.getCursorId() + ", one row per step: " + cursor.isHasOneRowPerStep() + ", columns " + cursor.getResultTable().getHeader());
cursor.close();
try { driver.createCursorWrapperAsync("connection-2", "SELECT * FROM nowhere", request).get(); } catch (Exception e) { show("cursor of a bad query", e.getCause()); }

// the cloud database's graph service, found from the database
var config = AdbGraphClientConfiguration.fromCredentials(url, "scott", "tiger");
show("cloud endpoint", config.getEndpoint() + " database " + config.getDatabase() + " user " + config.getUsername());
