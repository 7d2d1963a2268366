/*
 * Wraps a Progress as graph-loading progress, typed GRAPH_LOADING_PROGRESS; asGraphLoadingProgress
 * returns itself, and the other conversion is inherited.
 */
package oracle.pgx.api;

import java.util.Optional;

import oracle.pgx.common.Progress;

/**
 * Progress of a graph being loaded.
 */
public class GraphLoadingProgress extends FutureProgress {
  public GraphLoadingProgress(Progress progress) {
    super(FutureProgressType.GRAPH_LOADING_PROGRESS, progress);
  }

  @Override
  public Optional<GraphLoadingProgress> asGraphLoadingProgress() {
    return Optional.of(this);
  }
}
