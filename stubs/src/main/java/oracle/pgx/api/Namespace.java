/*
 * Graph engine stand-in (the engine is not served here): where a session finds a graph by name, among
 * its own graphs or among those published on the instance.
 */
package oracle.pgx.api;

public enum Namespace {
  PRIVATE, PUBLIC
}
