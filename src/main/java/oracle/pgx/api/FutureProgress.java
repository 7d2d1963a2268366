package oracle.pgx.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import oracle.pgx.common.Progress;

/**
 * Base class for all Type of Progress that can be retrieved from a future.
 */
public abstract class FutureProgress {

  /**
   * Property name of the object type id for type inheritance in polymorphic
   * use cases (e.g. serialization / deserialization).
   */
  public static final String TYPE_ID_PROPERTY = "@type";

  /**
   * Enum that identifies all Progress types that can be grouped.
   */
  public enum FutureProgressType {
    DEFAULT_FUTURE_PROGRESS("DefaultFutureProgress"),
    GRAPH_LOADING_PROGRESS("GraphLoadingProgress"),
    ALGORITHM_PROGRESS("AlgorithmProgress"),
    ;

    private final String typeId;

    FutureProgressType(String typeId) {
      this.typeId = typeId;
    }

    @JsonValue
    public String getTypeId() {
      return this.typeId;
    }

    /**
     * The match is exact and case-sensitive. A null or unknown id throws IllegalArgumentException
     * and never returns null.
     */
    public static FutureProgressType fromTypeId(String typeId) {
      return Stream.of(values())
          .filter(t -> Objects.equals(typeId, t.typeId))
          .findAny()
          .orElseThrow(() -> new IllegalArgumentException("Progress type not found"));
    }
  }

  /**
   * Both fields are final and non-null, so the getters below never return null as long as callers
   * respect the constructor annotations.
   */
  @Nonnull
  private final FutureProgressType futureProgressType;

  @Nonnull
  private final Progress progress;

  public FutureProgress(
      @Nonnull FutureProgressType futureProgressType,
      @Nonnull Progress progress) {
    this.futureProgressType = futureProgressType;
    this.progress = progress;
  }

  /**
   * Get the current type of the progress object.
   * @return Object type of this progress.
   */
  @JsonProperty(TYPE_ID_PROPERTY)
  @Nonnull
  public final FutureProgressType getFutureProgressType() {
    return futureProgressType;
  }

  /**
   * Returns the current state of Progress.
   *
   * {@link Progress}
   * @return State of the current Progress operation.
   */
  @Nonnull
  public final Progress getState() {
    return progress;
  }

  /**
   * Returns itself as {@link GraphLoadingProgress} if possible.
   *
   * @return itself mapped as {@link GraphLoadingProgress}.
   */
  public abstract Optional<GraphLoadingProgress> asGraphLoadingProgress();

  /**
   * Returns itself as {@link AlgorithmProgress} if possible.
   *
   * @return itself mapped as {@link AlgorithmProgress}.
   */
  public Optional<AlgorithmProgress> asAlgorithmExecutionProgress() {
    // This returns empty unless a subclass overrides it, unlike asGraphLoadingProgress, which
    // every subclass must implement.
    return Optional.empty();
  }
}
