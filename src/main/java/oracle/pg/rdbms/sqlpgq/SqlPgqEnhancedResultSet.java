/*
 * Runs the SQL query once, on a scrollable statement, and exposes its rows as the table, counting
 * them by jumping to the last row. Unless the result has no columns, it also fetches the graph
 * page for the start and size in the properties. To do that it opens the query as a cursor and
 * passes the cursor and page bounds to the driver's visualization call, then reads the returned
 * CLOB as a ResultGraph. createGraphRepresentation maps the GVT vertices and edges into formatter
 * types.
 */
package oracle.pg.rdbms.sqlpgq;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import oracle.datastudio.graphviz.formatter.DataStudioFormatter;
import oracle.datastudio.graphviz.gvt.json.Entity;
import oracle.datastudio.graphviz.gvt.json.ResultGraph;
import oracle.pg.rdbms.sqlpgq.exception.SqlPgqVisualizationException;
import oracle.pgx.graphviz.formatter.Edge;
import oracle.pgx.graphviz.formatter.EnhancedResultSet;
import oracle.pgx.graphviz.formatter.Graph;
import oracle.pgx.graphviz.formatter.Property;
import oracle.pgx.graphviz.formatter.Table;
import oracle.pgx.graphviz.formatter.Vertex;

/**
 * The Data Studio view of a SQL query: its rows as a table and, when they hold vertex/edge ids, the
 * graph of a page of them as the database's graph-JSON block builds it. Without columns it is the
 * success text.
 */
public class SqlPgqEnhancedResultSet implements EnhancedResultSet {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final String query;
  private final Connection connection;
  private final SqlPgqResultSetTable table;
  private final long numResults;
  /**
   * A fresh random id for each instance, so two runs of the same query get different ids.
   */
  private final String resultSetId = UUID.randomUUID().toString();
  private final int start;
  private final int size;
  /** The page of the properties' start and size; null when it has no graph. */
  private final ResultGraph page;

  public SqlPgqEnhancedResultSet(String query, Connection connection,
      Map<String, Object> properties) throws SQLException, IOException {
    this.query = query;
    this.connection = connection;
    ResultSet rs = connection.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE,
        ResultSet.CONCUR_READ_ONLY).executeQuery();
    List<String> header = new ArrayList<>();
    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
      header.add(rs.getMetaData().getColumnName(i));
    }
    table = new SqlPgqResultSetTable(rs, header);
    rs.last();
    // After last(), getRow() is the row count, for example 42 for 42 rows, or 0 when there are
    // none; beforeFirst() then rewinds so the table reads from the first row.
    numResults = rs.getRow();
    rs.beforeFirst();
    // read as DataStudioFormatter reads them
    start = (int) Double.parseDouble(properties.getOrDefault("start", DataStudioFormatter.PAGINATE_START_DEFAULT).toString());
    size = (int) Double.parseDouble(properties.getOrDefault("size", DataStudioFormatter.PAGINATE_SIZE_DEFAULT).toString());
    // This stored page is what hasGraph, getGraphName and getGraphSchemaName report; a text result
    // gets none.
    page = isText() ? null : page(start, size);
  }

  /** Runs the query into a cursor and the driver's graph-JSON block over it; null: no ids or no rows. */
  private ResultGraph page(int start, int size) throws SQLException, IOException {
    int cursor = SqlPgqDriver.openCursor(query, connection);
    try (CallableStatement cs = connection.prepareCall(SqlPgqDriver.visualizeQuery)) {
      // Parameter 1 returns the graph JSON as a CLOB; parameters 2 to 4 are the cursor, the first
      // row and the page size.
      cs.registerOutParameter(1, Types.CLOB);
      cs.setInt(2, cursor);
      cs.setInt(3, start);
      cs.setObject(4, size == Integer.MAX_VALUE ? null : size, Types.INTEGER); // NULL: all rows
      cs.execute();
      return MAPPER.readValue(cs.getString(1), ResultGraph.class);
    } catch (SQLException e) {
      // Only these two codes become null, meaning no graph; any other SQL error is rethrown.
      if (e.getErrorCode() == SqlPgqDriver.ORA_CODE_NON_VISUALIZABLE_RESULT
          || e.getErrorCode() == SqlPgqDriver.ORA_CODE_NO_DATA_FOUND) {
        return null;
      }
      throw e;
    }
  }

  /**
   * JSON null values become null strings, any other value is taken as its text, and every property
   * starts unselected.
   */
  private static List<Property> properties(Entity entity) {
    List<Property> properties = new ArrayList<>();
    ((JsonNode) entity.properties).fields().forEachRemaining(p -> properties.add(new Property(
        p.getKey(), p.getValue().isNull() ? null : p.getValue().asText(), false)));
    return properties;
  }

  @Override
  public Table createTableRepresentation() {
    return table;
  }

  @Override
  public Graph createGraphRepresentation(int start, int size) {
    ResultGraph graph;
    try {
      // When the bounds match the constructor's, the stored page is reused without a database
      // call; other bounds run the cursor and the visualization call again.
      graph = start == this.start && size == this.size ? page : page(start, size);
    } catch (SQLException | IOException e) {
      // This method declares no checked exceptions, so failures leave as the unchecked
      // SqlPgqVisualizationException.
      throw new SqlPgqVisualizationException(e);
    }
    // Edges are built directed (false), every entity gets empty groups, and the last list is
    // empty.
    return graph == null ? null : new Graph(
        graph.vertices.stream().map(v -> new Vertex(v.id, v.labels, properties(v), Set.of())).toList(),
        graph.edges.stream().map(e -> new Edge(e.id, e.sourceId, e.destId, false, e.labels,
            properties(e), Set.of())).toList(), List.of());
  }

  @Override
  public boolean hasGraph() {
    return page != null;
  }

  @Override
  public boolean isText() {
    // No columns means text, and getTextResult then returns the driver's success message.
    return table.getHeader().isEmpty();
  }

  @Override
  public String getTextResult() {
    return isText() ? SqlPgqDriver.EXECUTION_SUCCESS_MESSAGE : null;
  }

  @Override
  public String getGraphName() {
    return page == null ? null : page.graphName;
  }

  @Override
  public String getGraphSchemaName() {
    return page == null ? null : page.graphOwner;
  }

  @Override
  public String getResultSetId() {
    return resultSetId;
  }

  @Override
  public long getNumResults() {
    return numResults;
  }
}
