/*
 * Checks FutureProgressType.fromTypeId lookups and the JSON that Jackson writes for a progress
 * object.
 */
package oracle.pgx.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.pgx.api.FutureProgress.FutureProgressType;
import oracle.pgx.common.Progress;

import org.junit.jupiter.api.Test;

class FutureProgressTest {

  @Test
  void findsTypeByIdAndWritesIt() throws Exception {
    assertEquals(FutureProgressType.ALGORITHM_PROGRESS, FutureProgressType.fromTypeId("AlgorithmProgress"));
    // The type id must match exactly, case included, and null is refused.
    assertThrows(IllegalArgumentException.class, () -> FutureProgressType.fromTypeId("algorithmprogress"));
    assertThrows(IllegalArgumentException.class, () -> FutureProgressType.fromTypeId(null));

    ObjectMapper mapper = new ObjectMapper();
    FutureProgress progress = new GraphLoadingProgress(new Progress(3, 10L));
    // Comparing parsed trees ignores field order; the type id is written under @type and the
    // Progress under state.
    assertEquals(mapper.readTree("{\"@type\":\"GraphLoadingProgress\",\"state\":{\"completedSteps\":3,"
        + "\"totalSteps\":10}}"), mapper.readTree(mapper.writeValueAsString(progress)));
  }
}
