/*
 * Graph engine stand-in (the engine is not served here): one row of a PGQL query result.
 */
package oracle.pgx.api;

import java.util.List;

import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ResultAccess;

public class PgxResult implements ResultAccess {
  private final List<Object> row;

  PgxResult(List<Object> row) {
    this.row = row;
  }

  @Override
  public Object getObject(int column) throws PgqlException {
    if (column < 1 || column > row.size()) {
      throw new PgqlException("No column " + column + " in a row of " + row.size());
    }
    return row.get(column - 1);
  }
}
