/*
 * Runs PGQL queries for graph visualization by handing them to a query enhancer taken from the
 * properties map, either directly or on a thread pool, and wraps raw PGQL result sets as visual or
 * table-only results. The first constructor builds its own fixed pool of daemon threads, and the
 * second uses a given executor. executeAsync runs execute on that pool. Graph schema lookup always
 * fails here.
 */
package oracle.graphviz.pgql;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import oracle.graphviz.pgql.exception.GraphVisualizationExecutionException;
import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ResultSet;
import oracle.pgx.graphviz.driver.Driver;
import oracle.pgx.graphviz.formatter.EnhancedResultSet;
import oracle.pgx.graphviz.formatter.Result;
import oracle.pgx.graphviz.library.QueryEnhancer;
import oracle.pgx.graphviz.library.TableOnlyResultSet;
import oracle.pgx.graphviz.library.VisualResultSet;
import oracle.pgx.graphviz.library.enhancer.Enhancement;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic implementation of Driver for PGQL that wraps execution in an async thread pool
 */
public abstract class AbstractPgqlDriver implements Driver {
  protected final static Logger LOG = LoggerFactory.getLogger(AbstractPgqlDriver.class);

  private static final String THREAD_NAMING_PATTERN = "graphviz-execution-%d";
  /**
   * Used when THREAD_POOL_SIZE is absent or an empty string.
   */
  private static final int DEFAULT_NUMBER_OF_THREADS = 64;

  private final ExecutorService executorService;

  public AbstractPgqlDriver(Map<String, Object> properties) {
    // Daemon threads do not keep the JVM running at shutdown, and the pattern names them
    // graphviz-execution-1, graphviz-execution-2 and so on.
    BasicThreadFactory threadFactory = new BasicThreadFactory.Builder()
      .namingPattern(THREAD_NAMING_PATTERN)
      .daemon(true)
      .build();

    int threadPoolSize = DEFAULT_NUMBER_OF_THREADS;
    // The cast requires the property to be a String, or it throws ClassCastException.
    String threadPoolSizeString = (String) properties.get(THREAD_POOL_SIZE);
    if (!StringUtils.isEmpty(threadPoolSizeString)) {
      // A value of "8" gives eight threads. Non-numeric text throws NumberFormatException, and
      // zero or less makes newFixedThreadPool throw IllegalArgumentException.
      threadPoolSize = Integer.valueOf(threadPoolSizeString);
    }
    executorService = Executors.newFixedThreadPool(threadPoolSize, threadFactory);
  }

  public AbstractPgqlDriver(Map<String, Object> properties, ExecutorService executorService) {
    // The properties are not read, so THREAD_POOL_SIZE has no effect here.
    this.executorService = executorService;
  }

  private QueryEnhancer<Result> getEnhancerFromProperties(Map<String, Object> props) {
    // Precondition: props must hold a QueryEnhancer under QUERY_ENHANCER. The unchecked cast does
    // not verify its result type.
    return (QueryEnhancer<Result>) props.get(QUERY_ENHANCER);
  }

  @Nonnull
  public EnhancedResultSet getEnhancedResultSet(ResultSet rs, @Nullable String schema, String graphName,
                                                boolean canViz, boolean isDirectedSupported,
                                                boolean supportsMultipleIterations,
                                                Map<String, Object> properties) throws PgqlException {
    List<String> header = (List<String>) properties.get(ORIGINAL_HEADER);

    // Visualizable results take the ENHANCEMENT property. Others become a table tied to graphName.
    if (canViz) {
      Enhancement enhancement = (Enhancement) properties.get(ENHANCEMENT);
      return new VisualResultSet(rs, enhancement, schema, header, isDirectedSupported, supportsMultipleIterations);
    }
    return new TableOnlyResultSet(rs, graphName, schema, header, supportsMultipleIterations);
  }

  public Optional<Result> execute(String query, @Nullable String schema, String graphName, Map<String, Object> props)
    throws PgqlException, SQLException, IOException {
    QueryEnhancer<Result> enhancer = getEnhancerFromProperties(props);
    return enhancer.execute(query, schema, graphName, props);
  }

  public Future<Optional<Result>> executeAsync(String query, @Nullable String schema, String graphName, Map<String, Object> props)
    throws PgqlException, SQLException, IOException {
    return CompletableFuture
            .supplyAsync(() -> {
              try {
                return execute(query, schema, graphName, props);
              } catch (IOException | PgqlException | SQLException ex) {
                // Wrapping in an unchecked exception lets the lambda act as a Supplier. Future.get
                // then reports it inside an ExecutionException.
                throw new GraphVisualizationExecutionException(ex);
              }
            }, executorService);
  }

  public Map getGraphSchema(String graphOwner, String graphName, Map<String, Object> properties)
    throws SQLException {
    // Subclasses that support schema lookup must override this.
    throw new UnsupportedOperationException("This operation is only available for SQL property graphs.");
  }
}
