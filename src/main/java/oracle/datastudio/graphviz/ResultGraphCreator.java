/*
 * Builds a graph value of the caller's chosen type from a start/size window of an enhanced result
 * set, tagged with owner and name.
 */
package oracle.datastudio.graphviz;

import javax.annotation.Nonnull;

import oracle.pgx.graphviz.formatter.EnhancedResultSet;

public interface ResultGraphCreator {
  <T> T fromEnhancedResultSet(@Nonnull EnhancedResultSet enhancedResultSet, int start, int size,
      String graphOwner, String graphName);
}
