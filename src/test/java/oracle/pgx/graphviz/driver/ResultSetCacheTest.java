/*
 * Checks that ResultSetCache reads a whole PGQL result set when it is built and then serves its
 * rows with free movement. The delegate is an in-memory result set of two rows, and the cache also
 * gets an in-memory H2 connection. The cache is expected to drain and close the delegate in its
 * constructor. It must then answer getters by 1-based column index or by name, and move like a
 * scrollable JDBC cursor. Closing the cache must close the connection.
 */
package oracle.pgx.graphviz.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Iterator;
import java.util.List;

import oracle.pgql.lang.ResultAccess;
import oracle.pgql.lang.ResultSet;
import oracle.pgql.lang.ResultSetMetaData;

import org.junit.jupiter.api.Test;

class ResultSetCacheTest {

  @Test
  void cachesRowsAndMovesFreely() throws Exception {
    List<Object[]> rows = List.of(new Object[] {"a", 1, "Y"}, new Object[] {"b", 2, "N"});
    // pos and closed are one-element arrays so that the anonymous delegate can change them; pos
    // counts the calls to next.
    int[] pos = {0};
    boolean[] closed = {false};
    ResultSet<ResultAccess> delegate = new ResultSet<>() {
      public boolean next() { return ++pos[0] <= rows.size(); }
      public void close() { closed[0] = true; }
      public ResultSetMetaData getMetaData() {
        return new ResultSetMetaData() {
          public int getColumnCount() { return 3; }
          public String getColumnName(int c) { return List.of("name", "n", "flag").get(c - 1); }
        };
      }
      public Object getObject(int i) { return rows.get(pos[0] - 1)[i - 1]; }
      public Iterator<ResultAccess> iterator() { throw new UnsupportedOperationException(); }
    };
    Connection conn = DriverManager.getConnection("jdbc:h2:mem:");
    ResultSetCache<ResultAccess> c = new ResultSetCache<>(delegate, conn);
    // A value of 3 means the constructor called next three times, for the two rows and the false
    // that ends them, before the test moved at all.
    assertEquals(3, pos[0]);
    assertTrue(closed[0]);
    assertEquals(2, c.getNumResults());

    assertTrue(c.next());
    assertEquals("a", c.getString("name"));
    assertEquals(1, c.getInteger(2));
    // The test expects the text "Y" to read as true and "N" as false.
    assertTrue(c.getBoolean("flag"));
    assertTrue(c.next());
    assertFalse(c.getBoolean(3));
    assertFalse(c.next());
    assertTrue(c.previous());
    assertEquals(2, c.getInteger("n"));
    assertTrue(c.first());
    assertEquals("a", c.getObject(1));
    assertTrue(c.last());
    // From the last row, one step further goes past the end and gives false. From there, -2 lands
    // on row 1, as the "a" read next shows.
    assertFalse(c.relative(1));
    assertTrue(c.relative(-2));
    assertEquals("a", c.getObject("name"));
    assertTrue(c.absolute(2));
    // Both absolute(0) and absolute(-1) are expected to give false with two rows.
    assertFalse(c.absolute(0));
    assertFalse(c.absolute(-1));
    c.afterLast();
    assertTrue(c.previous());
    assertEquals("b", c.getString(1));
    c.beforeFirst();
    assertTrue(c.next());
    assertEquals("a", c.getString(1));
    assertEquals("flag", c.getMetaData().getColumnName(3));

    c.close();
    assertTrue(conn.isClosed());
  }
}
