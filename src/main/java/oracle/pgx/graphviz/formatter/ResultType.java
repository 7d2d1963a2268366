/*
 * The three kinds a formatted Result can be.
 */
package oracle.pgx.graphviz.formatter;

public enum ResultType {
  NETWORK, TEXT, TABLE
}
