package oracle.pg.rdbms.sqlpgq;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.pgx.graphviz.driver.GraphName;

/** What the database's dictionary tells of its SQL property graphs. */
public class SqlPgqMetadataUtils {

  /** The graphs the connection's user may access, with their owners as schemas. */
  public static Set<GraphName> getGraphNames(Connection connection) throws SQLException {
    Set<GraphName> names = new LinkedHashSet<>();
    try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(
        "SELECT OWNER, GRAPH_NAME FROM ALL_PROPERTY_GRAPHS ORDER BY OWNER, GRAPH_NAME")) {
      while (rs.next()) {
        names.add(new GraphName(rs.getString(1), rs.getString(2)));
      }
    }
    return names;
  }
}
