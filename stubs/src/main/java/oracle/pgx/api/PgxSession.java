/*
 * Graph engine stand-in (the engine is not served here): a session with its private graphs; it builds
 * graphs, runs PGQL queries and registers keystores.
 */
package oracle.pgx.api;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import oracle.pgql.lang.Pgql;
import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ir.GraphQuery;

public class PgxSession {
  private final String id = UUID.randomUUID().toString();
  final ServerInstance instance;
  final Map<String, PgxGraph> graphs = new LinkedHashMap<>();

  PgxSession(ServerInstance instance) {
    this.instance = instance;
  }

  public String getId() {
    return id;
  }

  /** The names of the graphs of this session (PRIVATE) or of those published on the instance (PUBLIC). */
  public List<String> getGraphs(Namespace namespace) throws ExecutionException, InterruptedException {
    return new ArrayList<>(graphs(namespace).keySet());
  }

  /** The graph of that name in the namespace, else null. */
  public PgxGraph getGraph(Namespace namespace, String name) throws ExecutionException, InterruptedException {
    return graphs(namespace).get(name);
  }

  private Map<String, PgxGraph> graphs(Namespace namespace) {
    return namespace == Namespace.PRIVATE ? graphs : instance.publicGraphs;
  }

  /** Runs a query on the graph its FROM names, private before public; errors as ExecutionException. */
  public PgqlResultSet queryPgql(String query) throws ExecutionException, InterruptedException {
    try {
      GraphQuery q = Pgql.parse(query);
      PgxGraph graph = q.graphName == null ? null : graphs.getOrDefault(q.graphName, instance.publicGraphs.get(q.graphName));
      if (graph == null) {
        throw new PgqlException(q.graphName == null ? "The query names no graph (FROM)" : "Could not find graph " + q.graphName);
      }
      return graph.execute(q, Map.of());
    } catch (PgqlException e) {
      throw new ExecutionException(e.getMessage(), e);
    }
  }

  /** Opens the keystore with its password; a wrong one is refused. */
  public void registerKeystore(String path, char[] password) throws ExecutionException {
    try {
      KeyStore.getInstance(new File(path), password);
    } catch (IOException | GeneralSecurityException e) {
      throw new ExecutionException("cannot open keystore " + path + ": " + e.getMessage(), e);
    }
  }

  /** Drops the session and its private graphs; published graphs stay. */
  public void close() {
    graphs.clear();
    instance.closed(this);
  }

  public Analyst createAnalyst() {
    return new Analyst();
  }

  public GraphBuilder createGraphBuilder() {
    return new GraphBuilder(this);
  }
}
