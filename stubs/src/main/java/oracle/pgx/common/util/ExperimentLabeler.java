// Stand-in for the Experiment Recorder client. No recorder runs here, so none is ever found and
// StopWatch sets no labels.
package oracle.pgx.common.util;

import java.util.Optional;

import oracle.pgx.config.RuntimeConfig;

public final class ExperimentLabeler {
  private ExperimentLabeler() {
  }

  /**
   * @return the labeler of the running recorder; always empty, as there is none
   */
  public static Optional<ExperimentLabeler> getExperimentLabeler(RuntimeConfig runtimeConfig) {
    return Optional.empty();
  }

  public void startLabel(String label) {
  }

  public void stopLabel(String label, String note) {
  }
}
