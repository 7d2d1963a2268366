package oracle.pgx.graphviz.formatter;

import java.sql.SQLException;
import java.util.List;

/**
 * Column names and rows of a result, possibly read from a live result set.
 */
public interface Table {

  List<String> getHeader();

  Iterable<List<Object>> getRows();

  boolean isResultSetClosed() throws SQLException;

  int getRow() throws SQLException;

  void closeResultSet() throws TableException;
}
