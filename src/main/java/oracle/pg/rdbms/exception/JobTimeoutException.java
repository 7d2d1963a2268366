package oracle.pg.rdbms.exception;

/** A job that ended with status TIMED_OUT. */
public class JobTimeoutException extends Exception {
  public JobTimeoutException(String message) {
    super(message);
  }
}
