package oracle.pg.rdbms.exception;

/** A job that ended with status FAILED; the message is the job's error. */
public class JobFailedException extends Exception {
  public JobFailedException(String message) {
    super(message);
  }
}
