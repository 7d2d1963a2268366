/*
 * Graph engine stand-in (the engine is not served here): a PGQL query prepared on a graph, with its
 * 1-based {@code ?} parameters.
 */
package oracle.pgx.api;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ir.GraphQuery;

/**
 * Stores each parameter under its index in one map, where a repeated index replaces the old value;
 * executeQuery passes the query and that map to the graph, so values persist between executions.
 */
public class PgxPreparedStatement implements AutoCloseable {
  private final PgxGraph graph;
  private final GraphQuery query;
  private final Map<Integer, Object> parameters = new HashMap<>();

  PgxPreparedStatement(PgxGraph graph, GraphQuery query) {
    this.graph = graph;
    this.query = query;
  }

  public void setInt(int index, int value) {
    parameters.put(index, value);
  }

  public void setLong(int index, long value) {
    parameters.put(index, value);
  }

  public void setFloat(int index, float value) {
    parameters.put(index, value);
  }

  public void setDouble(int index, double value) {
    parameters.put(index, value);
  }

  public void setBoolean(int index, boolean value) {
    parameters.put(index, value);
  }

  public void setString(int index, String value) {
    parameters.put(index, value);
  }

  public void setDate(int index, LocalDate value) {
    parameters.put(index, value);
  }

  public void setTime(int index, LocalTime value) {
    parameters.put(index, value);
  }

  public void setTimestamp(int index, LocalDateTime value) {
    parameters.put(index, value);
  }

  public void setTimeWithTimezone(int index, OffsetTime value) {
    parameters.put(index, value);
  }

  public void setTimestampWithTimezone(int index, OffsetDateTime value) {
    parameters.put(index, value);
  }

  /** For {@code IN ?}. */
  public void setArray(int index, List<?> values) {
    parameters.put(index, values);
  }

  public PgqlResultSet executeQuery() throws PgqlException {
    return graph.execute(query, parameters);
  }

  /** Holds nothing beyond its query and parameters, so there is nothing to release. */
  @Override
  public void close() {
  }
}
