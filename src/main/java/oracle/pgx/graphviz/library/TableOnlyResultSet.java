/*
 * Presents a PGQL result set as a table of the header's leading columns, with no graph or text
 * form. Every read goes through scan, which walks the rows either from the cache, rewound each
 * time, or by iterating the result set afresh. It stops as soon as its visitor returns false.
 * Table rows are copied out when the table is created, and closing through the table sets the
 * shared closed flag.
 */
package oracle.pgx.graphviz.library;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import oracle.graphviz.pgql.exception.GraphVisualizationExecutionException;
import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ResultAccess;
import oracle.pgql.lang.ResultSet;
import oracle.pgx.graphviz.driver.ResultSetCache;
import oracle.pgx.graphviz.formatter.EnhancedResultSet;
import oracle.pgx.graphviz.formatter.Graph;
import oracle.pgx.graphviz.formatter.Table;

/**
 * A query result shown as a table of the header's columns. A result set that cannot be iterated twice
 * is read once into a {@link ResultSetCache}; otherwise each view iterates it anew.
 */
public class TableOnlyResultSet implements EnhancedResultSet {
  private final ResultSet<?> resultSet;
  private final ResultSetCache<?> cache;
  private final String graphName;
  private final String schema;
  private final List<String> header;
  private final String resultSetId = UUID.randomUUID().toString();
  private boolean closed;

  public TableOnlyResultSet(ResultSet resultSet, String graphName, String schema, List<String> header,
      boolean supportsMultipleIterations) throws PgqlException {
    this.resultSet = resultSet;
    // A null cache makes scan iterate the result set directly.
    this.cache = supportsMultipleIterations ? null : new ResultSetCache<>(resultSet, null);
    this.graphName = graphName;
    this.schema = schema;
    this.header = header;
  }

  /** Called for each row in order while it returns true. */
  protected interface RowVisitor {
    boolean visit(ResultAccess row) throws PgqlException;
  }

  protected void scan(RowVisitor visitor) {
    try {
      if (cache != null) {
        // A previous scan may have stopped partway or reached the end, so rewinding is needed. The
        // condition does all the work: next() runs first, so the visitor is only called on a
        // current row.
        cache.beforeFirst();
        while (cache.next() && visitor.visit(cache)) {
        }
      } else {
        for (ResultAccess row : resultSet) {
          if (!visitor.visit(row)) {
            break;
          }
        }
      }
    } catch (PgqlException e) {
      // Wrapped unchecked so that scan and its callers need not declare PgqlException.
      throw new GraphVisualizationExecutionException(e);
    }
  }

  @Override
  public Table createTableRepresentation() {
    List<List<Object>> rows = new ArrayList<>();
    scan(row -> {
      List<Object> values = new ArrayList<>();
      // Only columns 1 to header.size() are copied, so a two-column header takes columns 1 and 2
      // and leaves any later columns out.
      for (int i = 1; i <= header.size(); i++) {
        values.add(row.getObject(i));
      }
      // List.add returns true here, so every row is copied.
      return rows.add(values);
    });
    return new Table() {
      public List<String> getHeader() {
        return header;
      }

      public Iterable<List<Object>> getRows() {
        return rows;
      }

      public boolean isResultSetClosed() {
        // Reported closed whenever rows come from the cache, and otherwise only after
        // closeResultSet succeeded.
        return closed || cache != null;
      }

      public int getRow() {
        return 0;
      }

      public void closeResultSet() {
        try {
          resultSet.close();
          // Set only after close returned, so a failed close leaves the flag false.
          closed = true;
        } catch (PgqlException e) {
          throw new GraphVisualizationExecutionException(e);
        }
      }
    };
  }

  @Override
  public Graph createGraphRepresentation(int start, int size) {
    return null;
  }

  @Override
  public boolean hasGraph() {
    return false;
  }

  @Override
  public boolean isText() {
    return false;
  }

  @Override
  public String getTextResult() {
    return null;
  }

  @Override
  public String getGraphName() {
    return graphName;
  }

  @Override
  public String getGraphSchemaName() {
    return schema;
  }

  @Override
  public String getResultSetId() {
    return resultSetId;
  }

  @Override
  public long getNumResults() {
    if (cache != null) {
      return cache.getNumResults();
    }
    long[] count = {0};
    // The increment makes the count at least 1 before the comparison, so the visitor always
    // returns true and all rows are counted; three rows give 3.
    scan(row -> ++count[0] > 0);
    return count[0];
  }
}
