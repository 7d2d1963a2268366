/*
 * Tracks a remote job as a CompletableFuture that completes once the job's status stops running. A
 * Job starts with a snapshot of status, error and log entries. poll() either completes it at once
 * from that snapshot, or hands a loop to the client's executor. That loop refetches the job by id
 * each configured interval, copies the fresh status, error and log entries into this object, and
 * stops once the status is terminal. completeFuture turns a terminal status into normal
 * completion, exceptional completion or cancellation.
 */
package oracle.pg.rdbms;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import oracle.pg.rdbms.exception.JobFailedException;
import oracle.pg.rdbms.exception.JobTimeoutException;
import oracle.pg.rdbms.internal.adb.GraphStudioClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Job extends CompletableFuture<Void> {
  private static final Logger log = LoggerFactory.getLogger(Job.class);
  private GraphStudioClient client;
  private long id;
  private String name;
  private String description;
  private Type type;
  private Status status;
  private String createdBy;
  private String error;
  private List<LogEntry> logEntries;

  /**
   * Returns this future at once; completion happens either here, when the snapshot status is
   * already terminal, or later on the executor thread.
   */
  public Job poll() {
    if (this.isDone()) {
      log.debug("future is already set to 'done'. Do nothing.");
      return this;
    }

    if (!status.isRunning()) {
      log.debug("job has completed with status {}. Completing future.", status);
      completeFuture(this);
      return this;
    }

    AdbGraphClientConfiguration config = client.getConfig();
    // The configured interval is converted with its own unit, e.g. 5 with SECONDS gives 5000 ms.
    long jobPollIntervalMillis = config.getJobPollIntervalTimeUnit().toMillis(config.getJobPollInterval());
    log.info("starting polling job ID = {} (poll interval = {}ms)", id, jobPollIntervalMillis);
    client.getExecutorService().submit(() -> {
      do {
        try {
          Job job = client.getJob(id);
          this.status = job.getStatus();
          log.info("job ID = {} retrieved status = {}", this.id, this.status);
          this.error = job.getError();
          this.logEntries = job.getLogEntries();
          // Completes as soon as a terminal status arrives; the loop still sleeps one more
          // interval before the while test ends it.
          if (!status.isRunning()) {
            completeFuture(job);
          }
          Thread.sleep(jobPollIntervalMillis);
        } catch (Exception e) {
          completeExceptionally(e);
          return;
        }
      } while (status.isRunning());
    });
    return this;
  }

  /**
   * Only called with a non-running status. FAILED and TIMED_OUT complete exceptionally with
   * JobFailedException or JobTimeoutException, CANCELLED cancels the future, and the remaining
   * terminal status, FINISHED, completes it with null.
   */
  private void completeFuture(Job job) {
    switch (job.getStatus()) {
      case FAILED: {
        log.info("job ID = {} completing future exceptionally with error = {}", this.id, job.getError());
        completeExceptionally(new JobFailedException(job.getError()));
        return;
      }
      case TIMED_OUT: {
        log.info("job ID = {} completing future exceptionally with timeout", this.id);
        completeExceptionally(new JobTimeoutException("job timed out"));
        return;
      }
      case CANCELLED: {
        log.info("job ID = {} cancelling future", this.id);
        super.cancel(true);
        return;
      }
      default: {
        log.info("job ID = {} completing future", this.id);
        complete(null);
      }
    }
  }

  public Job(GraphStudioClient client,
      long id,
      String name,
      String description,
      Type type,
      Status status,
      String createdBy,
      String error,
      List<LogEntry> logEntries) {
    this.client = client;
    this.id = id;
    this.name = name;
    this.description = description;
    this.type = type;
    this.status = status;
    this.createdBy = createdBy;
    this.error = error;
    this.logEntries = logEntries;
  }

  public GraphStudioClient getClient() {
    return client;
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public Type getType() {
    return type;
  }

  public Status getStatus() {
    return status;
  }

  public String getCreatedBy() {
    return createdBy;
  }

  public String getError() {
    return error;
  }

  public List<LogEntry> getLogEntries() {
    return logEntries;
  }

  public enum Type {
    ENVIRONMENT_CREATION,
    ENVIRONMENT_STOP,
    ENVIRONMENT_RESTART,
  }

  /**
   * The running flag decides when polling stops: CANCELLING and STARTED keep poll() looping, and
   * every other value is terminal.
   */
  public enum Status {
    CANCELLING(true),
    CANCELLED(false),
    FAILED(false),
    FINISHED(false),
    STARTED(true),
    TIMED_OUT(false),
    ;

    boolean running;

    Status(boolean running) {
      this.running = running;
    }

    public boolean isRunning() {
      return running;
    }
  }

  public static class LogEntry {
    private Date timestamp;
    private String message;

    public LogEntry(Date timestamp, String message) {
      this.timestamp = timestamp;
      this.message = message;
    }

    public Date getTimestamp() {
      return timestamp;
    }

    public String getMessage() {
      return message;
    }
  }
}
