package oracle.pgx.common.auth;

/**
 * Thrown when a user lacks the permission an operation needs.
 */
public class AuthorizationException extends Exception {
  public AuthorizationException(String message) {
    super(message);
  }
}
