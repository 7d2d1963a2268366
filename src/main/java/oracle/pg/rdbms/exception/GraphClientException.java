package oracle.pg.rdbms.exception;

/** A failed request to a graph service, with the request id the service knows it by (may be null). */
public class GraphClientException extends RuntimeException {
  private final String requestId;

  public GraphClientException(String message, String requestId) {
    this(message, requestId, null);
  }

  public GraphClientException(String message, String requestId, Throwable cause) {
    super(message, cause);
    this.requestId = requestId;
  }

  public String getRequestId() {
    return requestId;
  }
}
