package oracle.pg.rdbms;

/** State of the graph environment of a cloud database, as the graph service reports it. */
public enum EnvironmentStatus {
  ATTACHING, ATTACHED, RESTARTING, DETACHING, DETACHED
}
