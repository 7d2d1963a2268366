/*
 * Tests StopWatch. A quiet watch starts when it is created, each split records a named tag, and
 * differenceBetween subtracts the times of two tags in milliseconds or in a given unit. exportCsv
 * writes a header and then one row per tag; after stop, each row gains a second number and a total
 * row is added.
 */
package oracle.pgx.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class StopWatchTest {

  /**
   * Splitting on any line break keeps the row count independent of the platform's line separator.
   */
  private static String[] csv(StopWatch watch) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    watch.exportCsv(out);
    return out.toString(StandardCharsets.UTF_8).split("\\R");
  }

  @Test
  void measuresBetweenTagsAndExportsCsv() throws Exception {
    StopWatch watch = StopWatch.startQuietWatch("load");
    Thread.sleep(20);
    watch.split("read");
    Thread.sleep(20);
    watch.split("build");
    assertTrue(watch.differenceBetween("read", "build") >= 20);
    // Reversing the tags gives a negative difference: a sleep of at least 20 ms becomes at most
    // minus 20,000,000 ns.
    assertTrue(watch.differenceBetween("build", "read", TimeUnit.NANOSECONDS) <= -20_000_000);

    String[] rows = csv(watch);
    assertEquals(4, rows.length);
    assertEquals("\"load\", \"start\", 0", rows[1]);
    assertTrue(rows[2].matches("\"load\", \"read\", \\d+"));

    watch.stop();
    rows = csv(watch);
    // After stop, the header, start, read and build rows are followed by two more rows, the last
    // labelled (total) and ending in 100.
    assertEquals(6, rows.length);
    assertTrue(rows[2].matches("\"load\", \"read\", \\d+, \\d+"));
    assertTrue(rows[5].matches("\"load\", \"\\(total\\)\", \\d+, 100"));
  }

  @Test
  void rejectsSecondStartOrStopAndUnknownTag() {
    StopWatch watch = StopWatch.startQuietWatch("w");
    assertThrows(IllegalStateException.class, watch::start);
    watch.stop();
    assertThrows(IllegalStateException.class, watch::stop);
    assertEquals("Tag nope not found", assertThrows(IllegalArgumentException.class,
        () -> watch.differenceBetween("start", "nope")).getMessage());
  }
}
