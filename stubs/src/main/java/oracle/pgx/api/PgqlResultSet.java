/*
 * Graph engine stand-in (the engine is not served here): the rows of a PGQL query, by cursor or iterator.
 */
package oracle.pgx.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ResultSet;
import oracle.pgql.lang.ResultSetMetaData;
import oracle.pgx.api.internal.PgqlEvaluator.Rows;

/** Vertices and edges are given as the evaluator's elements; iterator() runs over all rows, apart from the cursor. */
public class PgqlResultSet implements ResultSet<PgxResult> {
  private final List<String> columns;
  private final List<PgxResult> results = new ArrayList<>();
  private int cursor = -1;

  PgqlResultSet(Rows rows) {
    columns = rows.columns;
    rows.rows.forEach(row -> results.add(new PgxResult(row)));
  }

  @Override
  public boolean next() {
    cursor = Math.min(cursor + 1, results.size());
    return cursor < results.size();
  }

  @Override
  public Object getObject(int column) throws PgqlException {
    if (cursor < 0 || cursor >= results.size()) {
      throw new PgqlException("No current row");
    }
    return results.get(cursor).getObject(column);
  }

  @Override
  public ResultSetMetaData getMetaData() {
    return new ResultSetMetaData() {
      @Override
      public int getColumnCount() {
        return columns.size();
      }

      @Override
      public String getColumnName(int column) {
        return columns.get(column - 1);
      }
    };
  }

  @Override
  public void close() {
  }

  @Override
  public Iterator<PgxResult> iterator() {
    return results.iterator();
  }
}
