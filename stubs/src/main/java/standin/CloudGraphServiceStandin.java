/*
 * Stand-in for the cloud database graph service, which is not run here (see the class comment).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the cloud database graph service (broker, Graph Studio, engine) of one database. {v} is
 * an API version segment, any value. POST /broker/pdbcs/{v}/token {username, password} and .../token/refresh
 * {token} give {access_token}. With a bearer token: GET /graphstudio/{v}/user, GET /graphstudio/{v}/environment
 * {status, used_memory, available_memory}, POST /graphstudio/{v}/environment/attach {memory} | detach |
 * reattach and GET /graphstudio/{v}/jobs/{id} give a job, GET /graph/pgx/version the engine version.
 */
public class CloudGraphServiceStandin extends StandinServer {
  private final List<Job> jobs = new ArrayList<>();
  private volatile int availableMemory = 64;
  private static final int POLLS_TO_FINISH = 3;
  private String status = "DETACHED";
  private int used;

  public CloudGraphServiceStandin(int port, String users) throws IOException {
    super(port, users);
  }

  @Override
  protected Object route(HttpExchange ex, String call, Map<String, Object> body) throws Exception {
    String c = call.replaceFirst("^(\\S+ /(broker/pdbcs|graphstudio))/[^/]+", "$1");
    if (c.equals("POST /broker/pdbcs/token")) {
      return Map.of("access_token", token(login(body.get("username"), body.get("password")), Map.of()));
    } else if (c.equals("POST /broker/pdbcs/token/refresh")) {
      return Map.of("access_token", token(user(body.get("token")), Map.of()));
    }
    String user = bearer(ex);
    switch (c) {
      case "GET /graph/pgx/version":
        return version();
      case "GET /graphstudio/user":
        return Map.of("username", user);
      case "GET /graphstudio/environment":
        return Map.of("status", status, "used_memory", used, "available_memory", availableMemory - used);
      case "POST /graphstudio/environment/attach":
        return start(user, "attach", "ENVIRONMENT_CREATION", "DETACHED", "ATTACHING", (Integer) body.get("memory"));
      case "POST /graphstudio/environment/detach":
        return start(user, "detach", "ENVIRONMENT_STOP", "ATTACHED", "DETACHING", 0);
      case "POST /graphstudio/environment/reattach":
        return start(user, "reattach", "ENVIRONMENT_RESTART", "ATTACHED", "RESTARTING", used);
      default:
        if (c.startsWith("GET /graphstudio/jobs/")) {
          int id = Integer.parseInt(c.substring(22));
          if (id > 0 && id <= jobs.size()) {
            return jobs.get(id - 1).poll();
          }
        }
        throw fail(404, "no such call: " + call);
    }
  }

  private Object start(String user, String name, String type, String from, String to, int memory) {
    if (!status.equals(from)) {
      throw fail(409, "environment is " + status);
    }
    status = to;
    Job job = new Job(jobs.size() + 1, name, type, user, memory, name.equals("detach") ? "DETACHED" : "ATTACHED");
    jobs.add(job);
    return job.json;
  }

  /** A job STARTED that ends on its third poll: FAILED if it asks for more memory than available. */
  private class Job {
    final Map<String, Object> json = new HashMap<>();
    final List<Map<String, Object>> log = new ArrayList<>();
    final int memory;
    final String done;
    int polls;

    Job(int id, String name, String type, String user, int memory, String done) {
      this.memory = memory;
      this.done = done;
      json.putAll(Map.of("id", id, "name", name, "description", name + " environment with " + memory + " GB",
          "type", type, "status", "STARTED", "created_by", user, "log", log));
      log("started");
    }

    Object poll() {
      if (json.get("status").equals("STARTED") && ++polls >= POLLS_TO_FINISH) {
        boolean fits = memory <= availableMemory;
        json.put("status", fits ? "FINISHED" : "FAILED");
        if (!fits) {
          json.put("error", "asked for " + memory + " GB, " + availableMemory + " GB available");
        }
        used = fits ? memory : 0;
        status = fits ? done : "DETACHED";
        log(json.get("status").toString().toLowerCase());
      }
      return json;
    }

    void log(String message) {
      log.add(Map.of("timestamp", System.currentTimeMillis(), "message", message));
    }
  }

  /** Memory in GB that attaching may ask for. */
  public void setAvailableMemory(int gb) {
    availableMemory = gb;
  }

  /** Arguments: port (0 = any) [users]. */
  public static void main(String[] args) throws IOException {
    CloudGraphServiceStandin s = new CloudGraphServiceStandin(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
    System.out.println("cloud graph service stand-in at " + s.getUrl());
  }
}
