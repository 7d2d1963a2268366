/*
 * Tests AdbGraphClient against a CloudGraphServiceStandin, covering how the configuration builds
 * its URIs, the order in which the constructor checks settings, the environment lifecycle, the
 * state guards and how Job turns terminal statuses into future outcomes. Most clients come from
 * config(), which points at the service and polls jobs every 10 ms so job futures settle quickly.
 * Some clients share a single-thread pool. hold() parks that pool's only thread on a latch, so a
 * job submitted afterwards stays in its transitional state until the test counts the latch down.
 * stop() shuts down both the service and the pool after every test.
 */
package oracle.pg.rdbms;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import oracle.pg.rdbms.AdbGraphClientConfiguration.AdbGraphClientConfigurationBuilder;
import oracle.pg.rdbms.exception.GraphClientException;
import oracle.pg.rdbms.exception.JobFailedException;
import oracle.pg.rdbms.exception.JobTimeoutException;
import oracle.pg.rdbms.internal.adb.GraphStudioClient;
import oracle.pgx.config.VersionConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import standin.CloudGraphServiceStandin;

class AdbGraphClientTest {
  /**
   * JUnit creates a new instance per test method by default, so every test gets its own service
   * and pool.
   */
  private final CloudGraphServiceStandin service = new CloudGraphServiceStandin(0, null);
  private final ExecutorService pool = Executors.newSingleThreadExecutor();

  /**
   * The constructor is declared only because the service field initializer can throw a checked
   * exception.
   */
  AdbGraphClientTest() throws Exception {
  }

  @AfterEach
  void stop() {
    service.stop();
    // shutdownNow interrupts a thread still parked in hold(), so a failed test does not leave it
    // waiting out its timeout.
    pool.shutdownNow();
  }

  /**
   * Fills every setting the constructor requires; the 10 ms poll interval lets jobs finish well
   * inside the 5-second waits used below.
   */
  private AdbGraphClientConfigurationBuilder config() {
    return AdbGraphClientConfiguration.builder().endpoint(service.getUrl()).tenancyOcid("t").database("db")
        .databaseOcid("d").username("scott").password("tiger").jobPollInterval(10).jobPollIntervalTimeUnit(TimeUnit.MILLISECONDS);
  }

  /** Holds the external pool until the latch is counted down, so the job is not polled before. */
  private CountDownLatch hold() {
    CountDownLatch latch = new CountDownLatch(1);
    // The bounded await frees the thread after 5 seconds at worst, even if a test never counts the
    // latch down.
    pool.submit(() -> latch.await(5, SECONDS));
    return latch;
  }

  private static void assertState(String message, Executable call) {
    // Checks both the exception type and the exact message text.
    assertEquals(message, assertThrows(IllegalStateException.class, call).getMessage());
  }

  @Test
  void configurationBaseUrisAndEndpoint() {
    AdbGraphClientConfiguration config = AdbGraphClientConfiguration.builder().endpoint("https://h.example/a/")
        .pgxBaseUrl("http://localhost:1/engine").build();
    // The broker and Graph Studio URIs are the endpoint plus a path, and the endpoint's trailing
    // slash yields a single separator; the PGX URI is pgxBaseUrl unchanged.
    assertEquals(URI.create("https://h.example/a/broker/pdbcs"), config.createBrokerBaseURI());
    assertEquals(URI.create("https://h.example/a/graphstudio"), config.createGraphStudioBaseURI());
    assertEquals(URI.create("http://localhost:1/engine"), config.createPgxBaseURI());
    // In this case the first host label ending in _high loses that suffix and has its first
    // underscore turned into a hyphen, and the second argument supplies the rest of the host.
    assertEquals("https://abc-mydb_pdb.adb.eu-1.oraclecloudapps.com/",
        AdbGraphClientConfiguration.buildEndpoint("abc_mydb_pdb_high.adb.oraclecloud.com", "adb.eu-1.oraclecloud.com"));
    // An empty host name is refused with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> AdbGraphClientConfiguration.buildEndpoint("", "x"));
  }

  @Test
  @SuppressWarnings("deprecation")
  void constructorRefusesMissingSettingsInOrder() {
    AdbGraphClientConfigurationBuilder b = AdbGraphClientConfiguration.builder();
    // The same builder is reused and one setting is added after each refusal, so each assert
    // proves the constructor checks settings in exactly this order and reports only the first one
    // missing.
    Supplier<String> refusal = () -> assertThrows(GraphClientException.class, () -> new AdbGraphClient(b.build())).getMessage();
    assertEquals("Please provide endpoint", refusal.get());
    b.endpoint(service.getUrl());
    assertEquals("Please provide tenancy OCID", refusal.get());
    // tenant is the deprecated setter that fills the tenancy OCID, which is why the method
    // suppresses deprecation warnings.
    b.tenant("t");
    assertEquals("Please provide database name", refusal.get());
    b.database("db");
    assertEquals("Please provide database OCID", refusal.get());
    // cloudDatabaseName fills the database OCID in the same deprecated way.
    b.cloudDatabaseName("c");
    assertEquals("Please provide username", refusal.get());
    b.username("scott");
    assertEquals("Please provide password", refusal.get());
    b.password("lion");
    // With every setting present, the constructor reaches the service, and the wrong password
    // surfaces as an HTTP 401 in the message.
    assertTrue(refusal.get().contains("HTTP status code 401"));
  }

  @Test
  void startInspectRestartAndStopAnEnvironment() throws Exception {
    try (AdbGraphClient client = new AdbGraphClient(config().build())) {
      assertEquals(EnvironmentStatus.DETACHED, client.getEnvironmentStatus());
      assertFalse(client.isAttached());
      // While detached, the service reports 64 available; after the stop it reports 64 again.
      assertEquals(64, client.getAvailableMemory());
      // startEnvironment returns a Job that can be waited on like a future until polling sees it
      // finish.
      client.startEnvironment(16).get(5, SECONDS);
      assertTrue(client.isAttached());
      assertEquals(16, client.getCurrentMemory());
      // The attached PGX instance reports the client library's own release version.
      assertEquals(VersionConfig.RELEASE_VERSION, client.getPgxInstance().getVersion().getDisplayFields().get("PGX"));
      client.restartEnvironment().get(5, SECONDS);
      assertTrue(client.isAttached());
      client.stopEnvironment().get(5, SECONDS);
      assertEquals(EnvironmentStatus.DETACHED, client.getEnvironmentStatus());
      assertEquals(64, client.getAvailableMemory());
    }
  }

  @Test
  void callsInTheWrongStateFail() throws Exception {
    // This client runs its jobs on the shared pool, so hold() can delay them.
    try (AdbGraphClient client = new AdbGraphClient(config().executorService(pool).build())) {
      // Before any start, calls that need an attached environment fail with the detached message.
      assertState("environment currently detached from database db", client::stopEnvironment);
      assertState("environment currently detached from database db", client::getPgxInstance);
      CountDownLatch latch = hold();
      // The job is queued behind the held thread, so it is not done and the client reports that it
      // is attaching.
      Job job = client.startEnvironment(8);
      assertFalse(job.isDone());
      String attaching = "environment is currently attaching to database db. Wait for job to complete";
      assertState(attaching, () -> client.startEnvironment(8));
      assertState(attaching, client::getCurrentMemory);
      latch.countDown();
      job.get(5, SECONDS);
      // getAvailableMemory works only while detached.
      assertState("environment currently attached to database db", client::getAvailableMemory);
      latch = hold();
      job = client.stopEnvironment();
      assertState("environment is currently detaching from database db. Wait for job to complete", client::restartEnvironment);
      latch.countDown();
      job.get(5, SECONDS);
    }
    // Closing a client that was given an external executor leaves that executor running.
    assertFalse(pool.isShutdown());
  }

  @Test
  void failingJobAndClosedPool() throws Exception {
    // The service offers only 8, so a request for 16 fails inside the job rather than at the call.
    service.setAvailableMemory(8);
    AdbGraphClient client = new AdbGraphClient(config().build());
    // The job's failure reaches the caller as an ExecutionException whose cause is a
    // JobFailedException carrying the service's message.
    ExecutionException e = assertThrows(ExecutionException.class, () -> client.startEnvironment(16).get(5, SECONDS));
    assertInstanceOf(JobFailedException.class, e.getCause());
    assertEquals("asked for 16 GB, 8 GB available", e.getCause().getMessage());
    assertFalse(client.isAttached());
    // This client owns its default executor, and close shuts it down, so a later start is
    // rejected.
    client.close();
    assertThrows(RejectedExecutionException.class, () -> client.startEnvironment(4));
  }

  @Test
  void jobMapsTimedOutAndCancelled() throws Exception {
    AdbGraphClientConfiguration config = config().build();
    for (Job.Status end : List.of(Job.Status.TIMED_OUT, Job.Status.CANCELLED)) {
      // getJob is overridden to return the job in the chosen terminal status, so a single poll
      // reaches that status without a server.
      GraphStudioClient studio = new GraphStudioClient(config, pool, URI.create("http://localhost:1"), () -> "t") {
        @Override
        public Job getJob(long id) {
          return new Job(this, id, "j", null, Job.Type.ENVIRONMENT_STOP, end, "scott", null, List.of());
        }
      };
      Job job = new Job(studio, 1, "j", null, Job.Type.ENVIRONMENT_STOP, Job.Status.STARTED, "scott", null, List.of());
      // poll returns a future that completes according to the status it reads.
      Executable get = () -> job.poll().get(5, SECONDS);
      if (end == Job.Status.TIMED_OUT) {
        assertInstanceOf(JobTimeoutException.class, assertThrows(ExecutionException.class, get).getCause());
      } else {
        // CANCELLED cancels the future, so get throws CancellationException directly rather than
        // wrapped.
        assertThrows(CancellationException.class, get);
      }
      // In both cases the job's own status is updated to the polled one.
      assertEquals(end, job.getStatus());
    }
    // A job already FAILED fails its poll future with JobFailedException even though it has no
    // client.
    Job failed = new Job(null, 2, "j", null, Job.Type.ENVIRONMENT_STOP, Job.Status.FAILED, "scott", "no memory", List.of());
    assertInstanceOf(JobFailedException.class,
        assertThrows(ExecutionException.class, () -> failed.poll().get(5, SECONDS)).getCause());
  }
}
