package oracle.pg.rdbms;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;
import javax.ws.rs.core.Response;

import oracle.graphviz.pgql.AbstractPgqlDriver;
import oracle.pgx.graphviz.driver.expandGraph.ExpandTemplate;

/**
 * Base of the drivers of the visualization service for the database, found under the properties'
 * "datasource". Each call takes its own connection from it, so a session holds nothing.
 */
public abstract class RdbmsDriver extends AbstractPgqlDriver {

  public RdbmsDriver(Map<String, Object> properties) {
    super(properties);
  }

  @Override
  public String createSession(String graphName, Map<String, Object> properties) {
    return UUID.randomUUID().toString();
  }

  @Override
  public void destroySession(String sessionId, Map<String, Object> properties) {
    // nothing to release
  }

  /** The version the database reports. */
  @Override
  public String getVersion(Map<String, Object> properties) throws SQLException {
    try (Connection connection = ((DataSource) properties.get("datasource")).getConnection()) {
      return connection.getMetaData().getDatabaseProductVersion();
    }
  }

  @Override
  public Response login(HttpServletRequest req, Map<String, Object> props, String graphName,
      String schema, String jwtToken) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String expandGraph(String graphName, String[] vertexIds, int depth,
      Map<String, String> expansion, Map<String, Object> properties) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String smartExpandGraph(String graphName, String[] vertexIds, ExpandTemplate template,
      Map<String, String> expansion, Map<String, Object> properties) {
    throw new UnsupportedOperationException();
  }
}
