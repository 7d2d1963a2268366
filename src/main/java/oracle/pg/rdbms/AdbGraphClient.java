/*
 * Connects to a remote graph environment and controls its lifecycle. The constructor checks the
 * configuration and gets a token from the broker with the username and password. It wraps that
 * token in a realm client, chooses a thread pool and builds the Graph Studio client, then checks
 * the token by fetching the user. Each lifecycle or memory call first reads the environment status
 * and rejects the wrong state. Only then does it issue the attach, detach or reattach request and
 * poll the returned job. The same realm client authenticates both Graph Studio requests and the
 * PGX instance.
 */
package oracle.pg.rdbms;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import oracle.pg.rdbms.exception.GraphClientException;
import oracle.pg.rdbms.internal.adb.BrokerClient;
import oracle.pg.rdbms.internal.adb.BrokerRealmClient;
import oracle.pg.rdbms.internal.adb.GraphStudioClient;
import oracle.pgx.api.Pgx;
import oracle.pgx.api.ServerInstance;
import oracle.pgx.realm.client.RealmClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdbGraphClient implements AutoCloseable {

  private static final Logger log = LoggerFactory.getLogger(AdbGraphClient.class);

  private final AdbGraphClientConfiguration config;
  private final URI endpoint;

  private final ExecutorService executorService;
  private final BrokerClient brokerClient;
  private final GraphStudioClient graphStudioClient;
  private RealmClient realmClient;
  /**
   * True when the caller supplied the pool; close then leaves that pool running, because the
   * caller owns it.
   */
  private final boolean externalThreadPool;
  private final String pgxBaseUrl;

  public AdbGraphClient(AdbGraphClientConfiguration config) {
    this.config = config;

    if (config.getEndpoint() == null) {
      throw new GraphClientException("Please provide endpoint", null);
    }
    try {
      endpoint = new URI(config.getEndpoint());
    } catch (URISyntaxException e) {
      throw new GraphClientException("invalid URL given: " + config.getEndpoint(), null, e);
    }
    log.info("endpoint = {}", endpoint);

    // check tenancy
    if (config.getTenancyOcid() == null && config.getTenant() == null) {
      // Either the tenancy OCID or the tenant is enough; only when both are null does construction
      // fail.
      throw new GraphClientException("Please provide tenancy OCID", null);
    }

    // check database
    if (config.getDatabase() == null) {
      throw new GraphClientException("Please provide database name", null);
    }
    // The database name is always required, plus at least one of the database OCID or the cloud
    // database name.
    if (config.getDatabaseOcid() == null && config.getCloudDatabaseName() == null) {
      throw new GraphClientException("Please provide database OCID", null);
    }

    // check user
    if (config.getUsername() == null) {
      throw new GraphClientException("Please provide username", null);
    }
    if (config.getPassword() == null) {
      throw new GraphClientException("Please provide password", null);
    }

    URI brokerBaseURI = config.createBrokerBaseURI();
    log.info("broker base URI = {}", brokerBaseURI);
    brokerClient = new BrokerClient(config, brokerBaseURI);

    // authenticate token
    String token = brokerClient.createToken(config.getUsername(), config.getPassword());

    // From here on this realm client is the single source of the broker token, both for Graph
    // Studio and for getPgxInstance.
    realmClient = new BrokerRealmClient(config, brokerBaseURI, token);

    externalThreadPool = (config.getExecutorService() != null);
    if (externalThreadPool) {
      executorService = config.getExecutorService();
    } else {
      // The pool gets one thread per available processor, so a machine reporting 8 processors gets
      // 8 threads.
      int numCPUs = Runtime.getRuntime().availableProcessors();
      log.info("creating new thread pool with {} threads", numCPUs);
      executorService = Executors.newFixedThreadPool(numCPUs);
    }

    try {
      URI graphStudioBaseURI = config.createGraphStudioBaseURI();
      log.info("Graph Studio base URI = {}", graphStudioBaseURI);
      // The method reference asks the realm client for its token each time it is used, rather than
      // fixing the token read at this point.
      graphStudioClient = new GraphStudioClient(config, executorService, graphStudioBaseURI, realmClient::getToken);

      pgxBaseUrl = config.createPgxBaseURI().toString();
      log.info("PGX base URI = {}", pgxBaseUrl);

      // verify token, get user details
      graphStudioClient.getUser();
    } catch (RuntimeException e) {
      // No client is returned to close, so a pool created above is shut down here.
      close();
      // Rethrowing after cleanup keeps the caller's view of the original failure unchanged.
      throw e;
    }
  }

  /**
   * Each call sends a fresh status query, so the result may change between two calls.
   */
  public boolean isAttached() {
    return getEnvironmentStatus() == EnvironmentStatus.ATTACHED;
  }

  public EnvironmentStatus getEnvironmentStatus() {
    return graphStudioClient.getEnvironmentStatus();
  }

  public Job startEnvironment(int memory) {
    verifyDetached();
    // The state check and the attach request are separate remote calls, so the state can still
    // change between them.
    return graphStudioClient.attachEnvironment(memory).poll();
  }

  public Job stopEnvironment() {
    verifyAttached();
    return graphStudioClient.detachEnvironment()
                            .poll();
  }

  public Job restartEnvironment() {
    verifyAttached();
    return graphStudioClient.reattachEnvironment()
                            .poll();
  }

  public ServerInstance getPgxInstance() {
    verifyAttached();
    // The PGX instance is reached at the derived base URL and authenticates through the broker
    // realm client.
    return GraphServer.addVersionInfo(Pgx.getInstance(pgxBaseUrl, realmClient));
  }

  public double getCurrentMemory() {
    verifyAttached();
    return graphStudioClient.getEnvironmentUsedMemory();
  }

  public double getAvailableMemory() {
    // Free memory is only reported while detached, so it can be checked before choosing the value
    // for startEnvironment.
    verifyDetached();
    return graphStudioClient.getEnvironmentAvailableMemory();
  }

  @Override
  public void close() {
    // A pool passed in by the caller stays open; only a pool created by the constructor is shut
    // down.
    if (!externalThreadPool) {
      executorService.shutdown();
    }
  }

  private void verifyDetached() {
    // DETACHED passes, and so does any status without a case here; ATTACHING and RESTARTING share
    // a message.
    switch (getEnvironmentStatus()) {
    case ATTACHED:
      throw new IllegalStateException("environment currently attached to database " + config.getDatabase());
    case ATTACHING:
    case RESTARTING:
      throw new IllegalStateException("environment is currently attaching to database " + config.getDatabase() + ". Wait for job to complete");
    case DETACHING:
      throw new IllegalStateException("environment is currently detaching from database " + config.getDatabase() + ". Wait for job to complete");
    }
  }

  private void verifyAttached() {
    // Mirrors verifyDetached: ATTACHED passes, and so does any status without a case here.
    switch (getEnvironmentStatus()) {
    case ATTACHING:
    case RESTARTING:
      throw new IllegalStateException("environment is currently attaching to database " + config.getDatabase() + ". Wait for job to complete");
    case DETACHING:
      throw new IllegalStateException("environment is currently detaching from database " + config.getDatabase() + ". Wait for job to complete");
    case DETACHED:
      throw new IllegalStateException("environment currently detached from database " + config.getDatabase());
    }
  }

  public AdbGraphClientConfiguration getConfig() {
    return config;
  }

  public URI getEndpoint() {
    return endpoint;
  }
}
