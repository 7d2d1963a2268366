package oracle.pgx.common;

/**
 * State of a running operation: the steps done so far and, when known, the steps in all.
 */
public final class Progress {
  private final long completedSteps;
  private final Long totalSteps;

  public Progress(long completedSteps, Long totalSteps) {
    this.completedSteps = completedSteps;
    this.totalSteps = totalSteps;
  }

  public long getCompletedSteps() {
    return completedSteps;
  }

  /**
   * @return the number of steps in all, or null while it is unknown
   */
  public Long getTotalSteps() {
    return totalSteps;
  }
}
