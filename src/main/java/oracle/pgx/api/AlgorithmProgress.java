/*
 * Wraps a Progress as algorithm progress, typed ALGORITHM_PROGRESS; asAlgorithmExecutionProgress
 * returns itself and asGraphLoadingProgress returns empty.
 */
package oracle.pgx.api;

import java.util.Optional;

import oracle.pgx.common.Progress;

/**
 * Progress of an algorithm being run.
 */
public class AlgorithmProgress extends FutureProgress {
  public AlgorithmProgress(Progress progress) {
    super(FutureProgressType.ALGORITHM_PROGRESS, progress);
  }

  @Override
  public Optional<GraphLoadingProgress> asGraphLoadingProgress() {
    return Optional.empty();
  }

  @Override
  public Optional<AlgorithmProgress> asAlgorithmExecutionProgress() {
    return Optional.of(this);
  }
}
