/*
 * Calls Graph Studio's REST endpoints under the configured API version, each request carrying a
 * bearer header built from the token supplier at call time. Reads go through get, which returns
 * the JSON body as a map. The three environment actions post a body and, like getJob, turn the
 * reply into a Job through toJob, which passes this client into each Job. The config and executor
 * service are kept to be handed out through their getters.
 */
package oracle.pg.rdbms.internal.adb;

import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import oracle.pg.rdbms.AdbGraphClientConfiguration;
import oracle.pg.rdbms.EnvironmentStatus;
import oracle.pg.rdbms.Job;
import oracle.pg.rdbms.internal.AbstractHttpClient;
import oracle.pg.rdbms.internal.UriUtils;

/**
 * Graph Studio calls under {base}/{graphStudioApiVersion}/ with a bearer token: GET user, GET environment
 * (status and memory), POST environment/attach|detach|reattach and GET jobs/{id} (both give a job).
 */
public class GraphStudioClient extends AbstractHttpClient {
  private final AdbGraphClientConfiguration config;
  private final ExecutorService executorService;
  private final URI baseUri;
  private final Supplier<String> token;

  public GraphStudioClient(AdbGraphClientConfiguration config, ExecutorService executorService, URI baseUri,
      Supplier<String> token) {
    super(config.getHttpClient());
    this.config = config;
    this.executorService = executorService;
    // Every request path is appended to this versioned base, so getJob(7) requests
    // .../{version}/jobs/7.
    this.baseUri = UriUtils.appendPath(baseUri, config.getGraphStudioApiVersion());
    this.token = token;
  }

  public String getUser() {
    return (String) get("user").get("username");
  }

  public EnvironmentStatus getEnvironmentStatus() {
    // valueOf throws IllegalArgumentException for a status with no EnvironmentStatus constant, and
    // NullPointerException when the reply has no status.
    return EnvironmentStatus.valueOf((String) get("environment").get("status"));
  }

  /**
   * Each memory getter sends its own GET environment request, so reading used and then available
   * memory takes two requests that may see different states.
   */
  public double getEnvironmentUsedMemory() {
    return ((Number) get("environment").get("used_memory")).doubleValue();
  }

  public double getEnvironmentAvailableMemory() {
    return ((Number) get("environment").get("available_memory")).doubleValue();
  }

  public Job attachEnvironment(int memory) {
    return post("environment/attach", Map.of("memory", memory));
  }

  public Job detachEnvironment() {
    return post("environment/detach", Map.of());
  }

  public Job reattachEnvironment() {
    return post("environment/reattach", Map.of());
  }

  public Job getJob(long id) {
    return toJob(get("jobs/" + id));
  }

  public AdbGraphClientConfiguration getConfig() {
    return config;
  }

  public ExecutorService getExecutorService() {
    return executorService;
  }

  private Map<String, Object> get(String path) {
    return getJson(UriUtils.appendPath(baseUri, path), null, auth()).getBody();
  }

  private Job post(String path, Map<String, Object> body) {
    return toJob(postJson(UriUtils.appendPath(baseUri, path), body, null, auth()).getBody());
  }

  private Map<String, String> auth() {
    // The supplier is called on every request, not cached, so each request carries the token that
    // is current at that moment.
    return Map.of("Authorization", "Bearer " + token.get());
  }

  @SuppressWarnings("unchecked")
  private Job toJob(Map<String, Object> job) {
    // A job reply must carry a log list; each timestamp is read as milliseconds since the epoch.
    List<Job.LogEntry> log = ((List<Map<String, Object>>) job.get("log")).stream()
        .map(e -> new Job.LogEntry(new Date(((Number) e.get("timestamp")).longValue()), (String) e.get("message")))
        .collect(Collectors.toList());
    return new Job(this, ((Number) job.get("id")).longValue(), (String) job.get("name"),
        (String) job.get("description"), Job.Type.valueOf((String) job.get("type")),
        Job.Status.valueOf((String) job.get("status")), (String) job.get("created_by"), (String) job.get("error"), log);
  }
}
