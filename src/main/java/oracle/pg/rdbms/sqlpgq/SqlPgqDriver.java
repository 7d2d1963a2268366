/*
 * Runs SQL property graph queries against an Oracle database and turns the results into
 * visualization output, taking connections from a DataSource stored under the "datasource" key of
 * the properties map. The constructor loads SQL text from classpath resources into static fields
 * that later calls prepend to their statements, so those fields stay null until an instance is
 * built. execute picks a formatter by class name. The GVT path builds tab-separated table text,
 * opens the query as a DBMS_SQL cursor number, and passes it with paging values to
 * ORA_SQLGRAPH_TO_JSON, then merges the graph JSON and table into one result. createCursorWrapper
 * instead hands an open connection, result table and cursor id to a wrapper for later paging.
 */
package oracle.pg.rdbms.sqlpgq;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.sql.DataSource;

import oracle.datastudio.graphviz.formatter.DataStudioFormatter;
import oracle.datastudio.graphviz.gvt.GvtFormatter;
import oracle.datastudio.graphviz.gvt.json.ResultGraph;
import oracle.jdbc.OracleCallableStatement;
import oracle.pg.rdbms.RdbmsDriver;
import oracle.pg.rdbms.sqlpgq.exception.SqlPgqVisualizationException;
import oracle.pgql.lang.PgqlException;
import oracle.pgx.graphviz.driver.CursorWrapper;
import oracle.pgx.graphviz.driver.GraphInformation;
import oracle.pgx.graphviz.driver.GraphName;
import oracle.pgx.graphviz.formatter.EnhancedResultSet;
import oracle.pgx.graphviz.formatter.Result;
import oracle.pgx.graphviz.formatter.ResultType;
import oracle.pgx.graphviz.formatter.Table;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlPgqDriver extends RdbmsDriver {

  private static final Logger LOG = LoggerFactory.getLogger(SqlPgqDriver.class);

  private static final String DATASTUDIO_CLASS_NAME = DataStudioFormatter.class.getName();
  private static final String GVT_CLASS_NAME = GvtFormatter.class.getName();
  /**
   * Static and reassigned by every constructor, so all instances share the last loaded text;
   * getGraphSchema prepends it to its SELECT.
   */
  private static String getMetadataFunction;
  /**
   * These codes are compared with SQLException.getErrorCode() in execute to choose between a
   * table-only result, a specific exception, or rethrowing.
   */
  public static int ORA_CODE_NON_VISUALIZABLE_RESULT = 20000;
  public static int ORA_CODE_FUNCTION_NOT_INSTALLED = 6553;
  public static int ORA_CODE_NO_DATA_FOUND = 1403;
  /**
   * Matched as substrings of the database error message, so the text must stay identical to what
   * the database function raises for the fallback in execute to trigger.
   */
  private static String SQL_FUNCTION_ERROR_MESSAGE =
      "Please add vertex_id/edge_id in CLOUMNS clause";
  private static String SQL_FUNCTION_ERROR_MESSAGE_2 =
      "Please add vertex_id/edge_id in both the COLUMNS and SELECT clause";

  private static String SQL_FUNCTION_ERROR_MESSAGE_3 =
      "Please add vertex_id/edge_id to the COLUMNS clause and project the "
      + "corresponding column name in the SELECT clause";

  public static final String EXECUTION_SUCCESS_MESSAGE =
      "The statement was executed " + "successfully. No rows returned.";

  public static final String ONE_ROW_PER_STEP__ERROR_MESSAGE =
      "Visualizing queries that use ONE ROW PER clause cannot use graphs with aliases for " +
          "vertex or edge tables. Please create a graph without aliases for vertex or edge " +
          "tables and re-try your query.";

  /**
   * Binds the query text as dynamic SQL for a ref cursor, then converts that cursor into a
   * DBMS_SQL cursor number returned through the second bind.
   */
  private static final String OPEN_CURSOR_QUERY = "DECLARE c SYS_REFCURSOR; BEGIN OPEN c FOR ?" +
      "; ?:= DBMS_SQL.TO_CURSOR_NUMBER(c); END;";

  /**
   * Holds the loaded function text followed by a block whose binds are: 1 the CLOB result, 2 the
   * cursor number, 3 the start row, 4 the page size.
   */
  static String visualizeQuery;

  private static ObjectMapper mapper = new ObjectMapper();

  /**
   * Constructor
   */
  public SqlPgqDriver(Map<String, Object> properties) throws SQLException, IOException {
    super(properties);
    // The resource text is placed in front of the BEGIN block so that a single prepareCall submits
    // both.
    visualizeQuery =
        readFunction("/cust_sqlgraph_json.sql") + " BEGIN ? := ORA_SQLGRAPH_TO_JSON(?, ?, ?); END;";
    getMetadataFunction = readFunction("/get_graph_metadata.sql");
  }

  /**
   * Read utils function
   */
  private String readFunction(String functionName) throws IOException {
    // The leading "/" makes the path resolve from the classpath root; the content is decoded as
    // UTF-8.
    return IOUtils.toString(getClass().getResourceAsStream(functionName), StandardCharsets.UTF_8);
  }

  /**
   * @param query PGQL query to execute.
   * @param graphName name of the graph that is targeted by this query.
   * @param schema schema of the graph
   * @param properties Map of custom driver-specific properties. The driver implementation has to
   * expose the map in the doc.
   * @return An enhanced ResultSet that provides additional information about the graph.
   * @throws PgqlException
   * @throws SQLException
   */
  @Override
  public EnhancedResultSet query(@Nonnull String query, String graphName, @Nullable String schema,
      Map<String, Object> properties) throws PgqlException, SQLException {
    // PGX protocol: query() not implemented
    // return unsupported exception
    throw new UnsupportedOperationException();
  }

  /**
   * @param pgqlQuery PGQL query to execute.
   * @param graphName name of the graph that is targeted by this query.
   * @param properties Map of custom driver-specific properties. The driver implementation has to
   * expose the map in the doc.
   * @return This method returns number of rows affected in a visualization context.
   * @throws PgqlException
   * @throws SQLException
   */
  @Override public String modify(@Nonnull String pgqlQuery, String graphName,
      Map<String, Object> properties) throws PgqlException, SQLException {
    // PGX Protocol: modify() not implemented
    // return unsupported exception
    throw new UnsupportedOperationException();
  }

  /**
   * Return the list of graph I have a right to access on this database
   */
  @Override public Collection<GraphName> getGraphs(Map<String, Object> properties)
      throws SQLException {
    // The connection is held only while the graph names are read and is closed by
    // try-with-resources.
    DataSource ods = (DataSource) properties.get("datasource");

    try (Connection conn = ods.getConnection()) {
      return SqlPgqMetadataUtils.getGraphNames(conn);
    }
  }

  /**
   * Call the <code>get_graph_metadata</code> function to get the schema of a graph.
   *
   * @param graphOwner the graph owner
   * @param graphName the graph name
   * @param properties the options map
   * @return A <code>Map</code> representing the graph metadata
   * @throws SQLException when a database issue happens
   */
  @Override public Map getGraphSchema(String graphOwner, String graphName,
      Map<String, Object> properties) throws SQLException {
    // If the query returns no row, this empty string reaches Jackson, which rejects empty content,
    // so the caller gets the IllegalArgumentException below.
    String result = "";
    DataSource ods = (DataSource) properties.get("datasource");

    try (Connection conn = ods.getConnection()) {
      // Owner and name are bound as the first and second parameters; only the first returned row
      // is read.
      String finalQuery = getMetadataFunction + " SELECT get_graph_metadata(?, ?) AS RESULT FROM SYS.DUAL";
      try (PreparedStatement preparedStatement = conn.prepareStatement(finalQuery)) {
        preparedStatement.setString(1, graphOwner);
        preparedStatement.setString(2, graphName);
        ResultSet rs = preparedStatement.executeQuery();
        if (rs.next()) {
          result = rs.getString("RESULT");
          LOG.info("Result from the database: {}", result);
        }
      }
    }
    Map resultMap = new HashMap();
    try {
      resultMap = mapper.readValue(result, Map.class);
    } catch (JsonProcessingException e) {
      LOG.info("Error during graphs schema mapping", e);
      // The parse error is logged but not chained into the thrown exception.
      throw new IllegalArgumentException("JSON Schema returned by the database was invalid.");
    }
    LOG.info("Mapped result {}", resultMap);
    return resultMap;
  }

  @Nonnull
  @Override
  public GraphInformation getGraph(@Nullable String schemaName, @Nonnull String name,
      Map<String, Object> properties) throws SQLException {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isDirectedSupported() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean supportsMultipleIterations() {
    throw new UnsupportedOperationException();
  }

  @Override public void close() {
    // nothing to close
  }

  /**
   * Runs the query, takes the column names as a header, and returns the header joined by tabs, a
   * newline, then rows start through start+size-1 (zero-based), each cell converted by
   * toStringValue and tab-joined. With start=10 and size=5, rows 10 to 14 are returned. It returns
   * "" only when the result has no columns; a query with columns but no rows yields just the
   * header and a newline.
   */
  private String constructTable(Connection conn, String query, int start, int size)
      throws SQLException {
    List<String> header = new ArrayList<>();
    try (PreparedStatement preparedStatement = conn.prepareStatement(query)) {

      ResultSet rs = preparedStatement.executeQuery();

      ResultSetMetaData resultSetMetaData = rs.getMetaData();
      int count = resultSetMetaData.getColumnCount();
      for (int i = 1; i <= count; i++) {
        String columnName = resultSetMetaData.getColumnName(i);
        header.add(columnName);
      }
      Table table = new SqlPgqResultSetTable(rs, header);
      if (table.getHeader().size() > 0) {
        // Rows are pulled lazily from the ResultSet, so skip reads and discards the first start
        // rows, and limit stops fetching after size rows; a size of Integer.MAX_VALUE takes every
        // row.
        return String.join("\t", table.getHeader()) + "\n" + StreamSupport
            .stream(table.getRows().spliterator(), false).skip(start).limit(size)
            .map(cells -> cells.stream().map(DataStudioFormatter::toStringValue)
                .collect(Collectors.joining("\t"))).collect(Collectors.joining("\n"));
      }
    }
    return "";
  }

  /**
   * Transform the json string into JSON String and construct final JSON {graph: .., name: .., ...}
   *
   * @param graph {vertices:[...], edges["..."]}
   * @param table header:[], data:[]
   * @param schema the commissioning schema of the query
   * @param graphName the graph name of the query
   * @return {graph: .., table: .., ...}
   * @throws JsonProcessingException
   */
  private Optional<Result> constructFullJson(String graph, String table,
      String schema, String graphName) throws JsonProcessingException {
    Map<String, Object> ret = new HashMap<>();
    //--convert to result graph
    ResultGraph resultGraph = mapper.readValue(graph, ResultGraph.class);
    ret.put("graph", resultGraph);
    ret.put("name",graphName);
    ret.put("schema",schema);
    // A new random UUID is generated on each call, so every result carries a distinct resultSetId.
    ret.put("resultSetId", UUID.randomUUID().toString());
    ret.put("table", table);
    String json = mapper.writeValueAsString(ret);
    LOG.debug("Result as JSON: {}", json);
    return Optional.of(new Result(ResultType.NETWORK, json));
  }

  /**
   * Produces a TABLE result whose JSON holds only the "table" key.
   */
  private Optional<Result> constructTableJson(String table, String schema,
      String graphName) throws JsonProcessingException {
    Map<String, Object> ret = new HashMap<>();
    ret.put("table", table);
    String json = mapper.writeValueAsString(ret);
    return Optional.of(new Result(ResultType.TABLE, json));
  }

  @Override
  public Optional<Result> execute(String query, @Nullable String schema, String graphName,
      Map<String, Object> properties) {
    // The connection is closed when execute returns, so each branch fully builds its Result inside
    // this block.
    DataSource ods = (DataSource) properties.get("datasource");
    try(Connection conn = ods.getConnection()) {
      // A null schema falls back to the connection's current schema, which is reported in the
      // network JSON.
      if (schema == null) {
        schema = conn.getSchema();
      }
      String formatterClass = (String) properties.getOrDefault("graphviz.formatter.class", GVT_CLASS_NAME);
      // default size
      int size = Integer.parseInt (properties.getOrDefault("size", DataStudioFormatter.PAGINATE_SIZE_DEFAULT).toString());
      int start = Integer.parseInt (properties.getOrDefault("start", DataStudioFormatter.PAGINATE_START_DEFAULT).toString());
      if (formatterClass.equals(DATASTUDIO_CLASS_NAME)) {
        SqlPgqEnhancedResultSet resultSet = new SqlPgqEnhancedResultSet(query, conn, properties);
        DataStudioFormatter formatter = new DataStudioFormatter();
        return Optional.of(formatter.format(resultSet, properties));
      } else if (formatterClass.equals(GVT_CLASS_NAME)) {
        // The query is executed once here for the table and again by openCursor for the graph.
        String table = constructTable(conn, query, start, size);
        // An empty table means the result has no columns, so a plain success message is returned
        // and no cursor is opened.
        if (table != null && table.isEmpty()) {
          return Optional.of(new Result(ResultType.TEXT,
              EXECUTION_SUCCESS_MESSAGE));
        }

        Integer cursorId = openCursor(query, conn);
        try (OracleCallableStatement cs = (OracleCallableStatement) conn
            .prepareCall(visualizeQuery)) {
          cs.registerOutParameter(1, Types.CLOB);
          cs.setLong(2, cursorId);
          cs.setInt(3, start);
          // Integer.MAX_VALUE means no limit and is sent to the function as SQL NULL.
          if (size == Integer.MAX_VALUE) {
            cs.setNull(4, Types.INTEGER);
          } else {
            cs.setInt(4, size);
          }
          cs.execute();
          String graphResult = cs.getString(1);
          // A null CLOB means the function produced no graph, so only the table is returned.
          if (graphResult != null) {
            LOG.debug("Result from function {}", graphResult);
            return constructFullJson(graphResult, table, schema, graphName);
          }
          // Without a graph the rows are shown as a table only.
          return constructTableJson(table, schema, graphName);
        } catch (SQLException e) {
          // A 20000 error is turned into a table-only result only when its message matches a known
          // fragment; a 20000 error with any other message is rethrown. Codes 6553 and 1403 become
          // unchecked exceptions, which escape the outer catch unwrapped. Every other code is
          // rethrown and then wrapped in SqlPgqVisualizationException by the outer catch.
          int oraCode = e.getErrorCode();
          if (oraCode == ORA_CODE_NON_VISUALIZABLE_RESULT) {
            if (e.getMessage().contains(SQL_FUNCTION_ERROR_MESSAGE) || e.getMessage()
                .contains(SQL_FUNCTION_ERROR_MESSAGE_2) || e.getMessage()
                .contains(SQL_FUNCTION_ERROR_MESSAGE_3)) {
              return constructTableJson(table, schema, graphName);
            }
          } else if (oraCode == ORA_CODE_FUNCTION_NOT_INSTALLED) {
            throw new IllegalArgumentException("This feature is only supported on Oracle Database " + "version 23.4 or newer");
          } else if (oraCode == ORA_CODE_NO_DATA_FOUND) {
            // Case-insensitive substring match anywhere in the query text.
            if (StringUtils.containsIgnoreCase(query, "ONE ROW PER")) {
              throw new IllegalStateException(ONE_ROW_PER_STEP__ERROR_MESSAGE);
            } else {
              throw new IllegalStateException("The result is empty.");
            }
          }
          throw e;
        }
      }
      // Reached only when the formatter class matches neither the DataStudio nor the GVT name.
      throw new IllegalArgumentException("The formatter specified " +
          "does not exist");

    } catch (SQLException | IOException ex) {
      throw new SqlPgqVisualizationException(ex);
    }
  }

  @Override
  public Future<Optional<Result>> executeAsync(String query, String schema,  String graphName,
      Map<String, Object> properties) {
    // supplyAsync without an executor runs on the common ForkJoinPool; an exception from execute
    // completes the future exceptionally.
    return CompletableFuture
        .supplyAsync(() -> execute(query, schema, graphName, properties));
  }

  @Override
  public Future<CursorWrapper> createCursorWrapperAsync(String connectionId, String query,
      Map<String, Object> properties) {
    return CompletableFuture.supplyAsync(() -> {
      try {
        return createCursorWrapper(connectionId, query, properties);
      } catch (SQLException e) {
        // The Supplier cannot throw checked exceptions, so the SQLException is wrapped.
        throw new RuntimeException(e);
      }
    }).exceptionally(ex -> {
      LOG.error(ex.getMessage());
      // The failure is logged and rethrown, so the future still completes exceptionally; an
      // existing CompletionException is kept rather than wrapped again.
      throw ex instanceof CompletionException ? (CompletionException) ex : new CompletionException(ex);
    });
  }

  @Override
  public CursorWrapper createCursorWrapper(String connectionId, String query,
      Map<String, Object> properties) throws SQLException{
    DataSource ds = (DataSource) properties.get("datasource");
    // The connection is not closed here. It belongs to the returned wrapper and is released
    // through cursorWrapper.close() only on failure below.
    Connection connection = ds.getConnection();

    SqlCursorWrapper cursorWrapper = null;
    try {
      cursorWrapper = new SqlCursorWrapper(connectionId, connection);
      // The table keeps its ResultSet open so the wrapper can page through it later.
      Table table = getResultTable(query, connection);
      cursorWrapper.setResultTable(table);
      // A cursor is opened only when the result has columns, and the ONE ROW PER flag is set only
      // in that case.
      if (table.getHeader().size() > 0) {
        Integer cursorId = openCursor(query, connection);
        cursorWrapper.setCursorId(cursorId);
        if (StringUtils.containsIgnoreCase(query, "ONE ROW PER")) {
          cursorWrapper.setHasOneRowPerStep(true);
        }
      }
      return cursorWrapper;
    }catch (SQLException | IOException ex) {
      // cursorWrapper is still null only if its constructor threw.
      if (cursorWrapper != null) {
        cursorWrapper.close();
      }
      throw new SqlPgqVisualizationException(ex);
    }
  }

  /**
   * Runs OPEN_CURSOR_QUERY with the query text and returns the resulting DBMS_SQL cursor number,
   * read from the NUMERIC out parameter as an int.
   */
  static Integer openCursor(String query, Connection connection) throws SQLException {
    try (OracleCallableStatement cs = (OracleCallableStatement) connection.prepareCall(OPEN_CURSOR_QUERY)) {
      cs.setString(1, query);
      cs.registerOutParameter(2, Types.NUMERIC);
      cs.execute();

      return cs.getInt(2);
    }
  }

  private Table getResultTable(String query, Connection connection) throws SQLException {
    List<String> header = new ArrayList<>();
    // Unlike constructTable, the statement is not closed here, because the returned table keeps
    // reading from its ResultSet.
    PreparedStatement preparedStatement = connection.prepareStatement(query);

    ResultSet rs = preparedStatement.executeQuery();

    ResultSetMetaData resultSetMetaData = rs.getMetaData();
    int count = resultSetMetaData.getColumnCount();
    for (int i = 1; i <= count; i++) {
      String columnName = resultSetMetaData.getColumnName(i);
      header.add(columnName);
    }
    return new SqlPgqResultSetTable(rs, header);
  }

}
