/*
 * Adapts a JDBC ResultSet and a list of column names to the Table interface, reading rows lazily
 * through the ResultSet cursor. Every iterator from getRows advances the same ResultSet, so the
 * rows can be consumed only once, and a second iteration continues where the first stopped. An
 * iterator closes the ResultSet once no row remains, and closeResultSet closes it on demand.
 */
package oracle.pg.rdbms.sqlpgq;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import oracle.pg.rdbms.sqlpgq.exception.SqlPgqVisualizationException;
import oracle.pgx.graphviz.formatter.Table;
import oracle.pgx.graphviz.formatter.TableException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlPgqResultSetTable implements Table {

  private static final Logger LOG = LoggerFactory.getLogger(SqlPgqResultSetTable.class);

  @Nonnull private final ResultSet rs;
  @Nonnull private final List<String> header;

  public SqlPgqResultSetTable(@Nonnull ResultSet rs, @Nonnull List<String> header) {
    this.rs = rs;
    this.header = header;
  }

  /**
   * Reads column idx of the current row; an InputStream value is read fully and returned as UTF-8
   * text, and any other value is returned by a second read of the column.
   */
  private Object getObject(int idx) {
    try {
      Object object = rs.getObject(idx);

      if (object instanceof InputStream) {
        InputStream inputStream = (InputStream) object;
        return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
      }

      return rs.getObject(idx);
    } catch (IOException | SQLException e) {
      // JDBC and stream errors are rethrown unchecked because the iterator methods cannot throw
      // checked exceptions.
      throw new SqlPgqVisualizationException(e);
    }

  }

  public ResultSet getResultSet() {
    return rs;
  }

  @Nonnull
  @Override
  public List<String> getHeader() {
    return header;
  }

  @Nonnull
  @Override
  public Iterable<List<Object>> getRows() {
    // Each call builds a new iterator, but all of them share rs and therefore its position.
    return () -> new Iterator<List<Object>>() {
      @Nullable
      Boolean hasNext = null;
      int numCols = SqlPgqResultSetTable.this.getHeader().size();

      @Override
      public boolean hasNext() {
        if (hasNext == null) {
          try {
            hasNext = rs.next();
          } catch (SQLException e) {
            // A failure while advancing is treated as the end of the rows.
            hasNext = false;
          }
        }
        // When the rows are exhausted, the ResultSet is closed; errors from closing are only
        // logged.
        if (!hasNext) {
          try {
            if (!rs.isClosed()) {
              rs.close();
            }
          } catch (Exception e) {
            LOG.info(e.getMessage());
          }
        }
        return hasNext;
      }

      @Nonnull
      @Override
      public List<Object> next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        // Resetting forces the following hasNext to fetch the next row.
        hasNext = null;
        // JDBC columns are 1-based, so a three-name header reads columns 1, 2 and 3; the header
        // size must therefore match the result's column count.
        return IntStream.range(1, numCols + 1).mapToObj(idx -> getObject(idx))
            .collect(Collectors.toList());
      }
    };
  }

  @Override
  public boolean isResultSetClosed() throws SQLException {
    return rs.isClosed();
  }

  @Override
  public int getRow() throws SQLException {
    return this.rs.getRow();
  }

  @Override
  public void closeResultSet() throws TableException {
    if (rs != null) {
      try {
        // SQLException is wrapped in TableException, the only exception this method declares.
        rs.close();
      } catch (SQLException e) {
        throw new TableException(e);
      }
    }
  }
}
