/*
 * Holds a list and the placeholder position it fills; bindValue hands the whole list, as one array
 * value, to the statement's setArray at that position.
 */
package oracle.pgx.graphviz.driver.pgxPreparedStatement.parameters;

import java.util.List;

import oracle.pgql.lang.PgqlException;
import oracle.pgx.api.PgxPreparedStatement;

/** A list of values, for {@code IN ?}. */
public class ArrayParameter extends Parameter<List<?>> {

  public ArrayParameter(int position, List<?> values) {
    super(position, values);
  }

  @Override
  public void bindValue(PgxPreparedStatement statement) throws PgqlException {
    statement.setArray(position, value);
  }
}
