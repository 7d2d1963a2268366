/*
 * Graph engine stand-in (the engine is not served here): a session's analyst; no algorithm is served.
 */
package oracle.pgx.api;

public final class Analyst {
  Analyst() {
  }
}
