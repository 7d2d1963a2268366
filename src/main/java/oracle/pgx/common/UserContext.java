package oracle.pgx.common;

/**
 * On whose behalf an operation, such as reading a file, runs.
 */
public enum UserContext {
  /** The engine itself, e.g. while reading its own configuration. */
  SYSTEM_USER_CONTEXT,
  /** A caller that has not logged in. */
  UNAUTHENTICATED_USER_CONTEXT
}
