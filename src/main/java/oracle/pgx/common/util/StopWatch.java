package oracle.pgx.common.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import oracle.pgx.config.RuntimeConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects time points to measure elapsed time between the points, between the first and last
 * point and logs the result with DEBUG priority (but only if the logger is enabled with DEBUG),
 * and additionally sets labels in Experiment Recorder, if that is present.
 */
public class StopWatch {
  private static final Logger LOG = LoggerFactory.getLogger(StopWatch.class);

  /**
   * This field is static, so every StopWatch reports to the same labeler. While it is null, no
   * Experiment Recorder labels are sent.
   */
  private static ExperimentLabeler labeler = null;

  // Sets the experiment labeler shared by all StopWatch instances
  @Inject
  public static void init(RuntimeConfig runtimeConfig) {
    // orElse(null) lets addTimePoint decide with a plain null check.
    labeler = ExperimentLabeler.getExperimentLabeler(runtimeConfig).orElse(null);
  }

  private final String tag;
  private final TimeUnit destUnit;
  /**
   * This holds the points in insertion order: start first, splits next, and the end point last
   * once stopped.
   */
  private final Queue<TimePoint> timePoints = new LinkedList<>();
  private TimePoint startTimePoint;
  private TimePoint endTimePoint;
  private TimePoint lastTimePoint;
  private boolean giveLiveResults = true;
  private boolean printSummary = false;
  private boolean printTotal = true;
  private boolean highlight = false;

  private static class TimePoint {
    public final long time;
    public final String tag;

    public TimePoint(long time, String tag) {
      this.time = time;
      this.tag = tag;
    }

    public static TimePoint now(String tag) {
      return new TimePoint(System.nanoTime(), tag);
    }

    /**
     * The result is positive when tp was taken later, e.g. times 1000 and 3500 give 2500 ns.
     * Values come from System.nanoTime, so only differences are meaningful.
     */
    public long durationTo(TimePoint tp) {
      return tp.time - time;
    }
  }

  /**
   * Initializes with a tag and target {@link TimeUnit}.
   *
   * @param tag
   *     the tag, prepended to log messages
   * @param destUnit
   *     time unit for results
   */
  public StopWatch(String tag, TimeUnit destUnit) {
    this.tag = tag;
    this.destUnit = destUnit;
  }

  /**
   * Initializes with a tag and defaults to milliseconds for target {@link TimeUnit}.
   *
   * @param tag
   *     the tag, prepended to log messages
   */
  public StopWatch(String tag) {
    this(tag, TimeUnit.MILLISECONDS);
  }

  /**
   * Initializes with a default tag and defaults to milliseconds for target {@link TimeUnit}.
   */
  public StopWatch() {
    this("Anonymous timer");
  }

  /**
   * Start a new StopWatch with live logging.
   */
  public static StopWatch startLiveWatch(String tag) {
    StopWatch stopWatch = new StopWatch(tag);
    stopWatch.start();
    return stopWatch;
  }

  /**
   * Start a new StopWatch with summary logging.
   */
  public static StopWatch startSummaryWatch(String tag) {
    StopWatch stopWatch = new StopWatch(tag);
    stopWatch.setGiveLiveResults(false);
    stopWatch.setPrintSummary(true);
    stopWatch.start();
    return stopWatch;
  }

  /**
   * Start a new StopWatch with total logging.
   */
  public static StopWatch startTotalWatch(String tag) {
    StopWatch stopWatch = new StopWatch(tag);
    stopWatch.setGiveLiveResults(false);
    stopWatch.setPrintSummary(false);
    stopWatch.start();
    return stopWatch;
  }

  /**
   * Start a new StopWatch that just collects information but does not output it.
   */
  public static StopWatch startQuietWatch(String tag) {
    StopWatch stopWatch = new StopWatch(tag);
    stopWatch.setGiveLiveResults(false);
    stopWatch.setPrintSummary(false);
    stopWatch.setPrintTotal(false);
    stopWatch.start();
    return stopWatch;
  }

  /**
   * Start a new StopWatch that prints all logging.
   */
  public static StopWatch startVerboseWatch(String tag) {
    StopWatch stopWatch = new StopWatch(tag);
    stopWatch.setGiveLiveResults(true);
    stopWatch.setPrintSummary(true);
    stopWatch.start();
    return stopWatch;
  }

  /**
   * Whether logs from this {@code StopWatch} should be highlighted with a special prefix.
   */
  public boolean isHighlight() {
    return highlight;
  }

  /**
   * Set whether logs from this stop watch should be highlighted with a special prefix.
   */
  public void setHighlight(boolean highlight) {
    this.highlight = highlight;
  }

  /**
   * Whether a summary table of all time points is printed.
   */
  public boolean doesPrintSummary() {
    return printSummary;
  }

  /**
   * Set whether a summary table of all time points is printed.
   */
  public void setPrintSummary(boolean printSummary) {
    this.printSummary = printSummary;
  }

  /**
   * Whether live timing difference are printed.
   */
  public boolean givesLiveResults() {
    return giveLiveResults;
  }

  /**
   * Set whether live timing differences are printed.
   */
  public void setGiveLiveResults(boolean giveLiveResults) {
    this.giveLiveResults = giveLiveResults;
  }

  /**
   * Whether total time difference is printed at the end.
   */
  public boolean doesPrintTotal() {
    return printTotal;
  }

  /**
   * Set whether total time difference is printed at the end.
   */
  public void setPrintTotal(boolean printTotal) {
    this.printTotal = printTotal;
  }

  public boolean isStarted() {
    return startTimePoint != null;
  }

  public boolean isStopped() {
    return endTimePoint != null;
  }

  /**
   * start may run only once, and it must run before split or stop, which read startTimePoint and
   * lastTimePoint.
   */
  public void start() {
    if (isStarted()) {
      throw new IllegalStateException("StopWatch already started.");
    }

    startTimePoint = TimePoint.now("start");
    // lastTimePoint is set before addTimePoint, so the live output for the start point shows a
    // duration of 0.
    lastTimePoint = startTimePoint;

    addTimePoint(startTimePoint);
  }

  /**
   * Only a second stop is rejected. Stopping a watch that was never started fails on the null
   * startTimePoint.
   */
  public void splitAndStop(String tag) {
    if (isStopped()) {
      throw new IllegalStateException("StopWatch already stopped.");
    }

    endTimePoint = TimePoint.now(tag);
    addTimePoint(endTimePoint);
    long totalTime = startTimePoint.durationTo(endTimePoint);

    // A summary is printed only when at least one split lies between start and end. The loop
    // begins at the start point, so the first row is start itself at 0%.
    if (printSummary && timePoints.size() > 2) {
      TimePoint lastTimePoint = startTimePoint;
      for (TimePoint tp : timePoints) {
        outputTimePointDiff(tp, lastTimePoint, totalTime);
        lastTimePoint = tp;
      }
    }

    if (printTotal) {
      outputTotal();
    }
  }

  public void stop() {
    splitAndStop("(remaining)");
  }

  /**
   * TimeUnit.convert truncates, e.g. 1999999 ns becomes 1 ms.
   */
  private long convertToDestUnit(long duration) {
    return destUnit.convert(duration, TimeUnit.NANOSECONDS);
  }

  /**
   * setErLabel runs before timePoints.add, so timePoints.size() there counts the earlier points
   * only.
   */
  private void addTimePoint(TimePoint tp) {
    // Send a start or stop label to Experiment Recorder as well
    if (labeler != null) {
      setErLabel(tp);
    }

    if (giveLiveResults) {
      outputTimePointDiff(tp, lastTimePoint);
    }

    // This is updated after the live output so each diff is taken against the previous point.
    lastTimePoint = tp;
    timePoints.add(tp);
  }

  /**
   * Each interval gets a numbered label. For start, split, stop: start opens "tag_0"; the split
   * closes "tag_0" and opens "tag_1"; stop closes "tag_1".
   */
  private void setErLabel(TimePoint tp) {
    if (tp == startTimePoint) {
      labeler.startLabel(tag + "_" + timePoints.size());
    } else {
      labeler.stopLabel(tag + "_" + (timePoints.size() - 1), "Tag: " + tp.tag);
      if (tp != endTimePoint) { // Don't startLabel when its the last/endTimePoint
        labeler.startLabel(tag + "_" + (timePoints.size()));
      }
    }
  }

  private String getHighlightString() {
    return highlight ? "=========> " : "";
  }

  /**
   * The percentage uses integer division and truncates: 333 ns out of 1000 ns gives 33.
   */
  private void outputTimePointDiff(TimePoint timePoint, TimePoint lastTimePoint, long totalTime) {
    long duration = lastTimePoint.durationTo(timePoint);
    LOG.debug("{}{} - {} : {} ({}%)",
        getHighlightString(),
        tag,
        timePoint.tag,
        convertToDestUnit(duration),
        duration * 100 / totalTime);
  }

  private void outputTimePointDiff(TimePoint timePoint, TimePoint lastTimePoint) {
    long duration = lastTimePoint.durationTo(timePoint);
    LOG.debug("{}{} - {} : {}",
        getHighlightString(),
        tag,
        timePoint.tag,
        convertToDestUnit(duration));
  }

  private void outputTotal() {
    LOG.debug("{}{} - (total) : {}",
        getHighlightString(),
        tag,
        convertToDestUnit(startTimePoint.durationTo(endTimePoint)));
  }

  public void split(String tag) {
    addTimePoint(TimePoint.now(tag));
  }

  public void split() {
    // The default name counts the points so far, including start, so the first split after start
    // is "Split point 1".
    split("Split point " + timePoints.size());
  }

  /**
   * Search for timepoints tagged with names "startTag" and "endTag" respectively and
   * return the distance between the starting and ending times.
   */
  public long differenceBetween(String startTag, String endTag, TimeUnit timeUnit) {
    // Each tag resolves to its first matching point; an unknown tag throws
    // IllegalArgumentException. If endTag was recorded before startTag, the result is negative.
    TimePoint start = findTimePointByTag(startTag);
    TimePoint end = findTimePointByTag(endTag);

    long duration = start.durationTo(end);
    return timeUnit.convert(duration, TimeUnit.NANOSECONDS);
  }

  /**
   * Search for timepoints tagged with names "startTag" and "endTag" respectively and
   * return the distance between the starting and ending times.
   * Uses the default time unit which was initially taken for this stopwatch.
   *
   */
  public long differenceBetween(String startTag, String endTag) {
    return differenceBetween(startTag, endTag, destUnit);
  }

  /**
   * Measures between these two points themselves, so duplicate tags do not matter.
   */
  private long differenceBetween(TimePoint startTimePoint, TimePoint endTimePoint) {
    return convertToDestUnit(startTimePoint.durationTo(endTimePoint));
  }

  /**
   * Search for timepoints tagged with names "startTag" and "endTag" respectively and
   * logs the value of the distance between the two time points.
   * The unit of time is selected at initialization.
   */
  public void logDifferenceBetween(String startTag, String endTag) {
    TimePoint start = findTimePointByTag(startTag);
    TimePoint end = findTimePointByTag(endTag);

    long duration = start.durationTo(end);
    LOG.debug("{}{} - [{} - {}] : {}", getHighlightString(), tag, startTag, endTag,
        convertToDestUnit(duration));
  }

  /**
   * Search for timepoints tagged with names "startTag" and "endTag" respectively and
   * logs the value of the distance between the two time points.
   * The time is logged according to the message. It is assumed that the message
   * contains one placeholder, which will be replaced by the time.
   * The unit of time is selected at initialization.
   */
  public void logDifferenceBetween(String startTag, String endTag, String messageTemplate) {
    TimePoint start = findTimePointByTag(startTag);
    TimePoint end = findTimePointByTag(endTag);

    long duration = start.durationTo(end);
    LOG.debug(messageTemplate, convertToDestUnit(duration));
  }

  /**
   * Prints all the timepoints in the StopWatch showing:
   *   * Their tags
   *   * The time difference to their previous time point
   * The unit of time is selected at initialization.
   */
  public void printTimepointsAsTable() {
    LOG.debug("Printing \"StopWatch\" Table");
    LOG.debug("\tTag\t|\tDuration");

    // element() throws NoSuchElementException on an empty queue, so the watch must be started
    // first. The first row always shows 0.
    TimePoint lastTimePoint = timePoints.element();
    for (TimePoint timePoint : timePoints) {
      LOG.debug("---------------------------------");
      LOG.debug("\t{}\t|\t{}", timePoint.tag, differenceBetween(lastTimePoint, timePoint));
      lastTimePoint = timePoint;
    }
  }

  /**
   * Export times collected by this {@code StopWatch} to CSV.
   *
   * @param stream
   *     the stream to write to
   * @throws IOException
   *     if the given stream cannot be written to
   */
  public void exportCsv(OutputStream stream) throws IOException {
    // Closing the PrintStream also flushes the buffer and closes the caller's stream.
    try (PrintStream printStream = new PrintStream(new BufferedOutputStream(stream), false,
        StandardCharsets.UTF_8.name())) {
      printStream.println("\"stopwatch tag\", \"timepoint tag\", \"duration\", \"percentage\"");

      // The percentage column and the total row appear only after stop. Before that, each row has
      // three columns.
      Optional<Long> totalTime = Optional.ofNullable(endTimePoint).map(startTimePoint::durationTo);
      TimePoint lastTimePoint = startTimePoint;
      for (TimePoint timePoint : timePoints) {
        long duration = lastTimePoint.durationTo(timePoint);
        printStream.printf("\"%s\", \"%s\", %d", tag, timePoint.tag,
            destUnit.convert(duration, TimeUnit.NANOSECONDS));

        totalTime.ifPresent(time -> printStream.printf(", %d", duration * 100 / time));
        printStream.println();

        lastTimePoint = timePoint;
      }

      // write total
      totalTime.ifPresent(
          time -> printStream.printf("\"%s\", \"%s\", %d, 100",
              tag, "(total)",
              destUnit.convert(time, TimeUnit.NANOSECONDS)));
    }
  }

  /**
   * Export times collected by this {@code StopWatch} to a CSV in the given location.
   *
   * @param outputPath
   *     the path of the file to export timings to
   * @throws IOException
   *     if an error occurs while creating or writing to the file
   */
  public void exportCsv(Path outputPath) throws IOException {
    try (OutputStream stream = Files.newOutputStream(outputPath)) {
      exportCsv(stream);
    }
  }

  /**
   * Searches the points of time that were taken by stop watch and returns the first point that
   * matches the tag.
   *
   * @throws IllegalArgumentException if there is no such point with matching tag
   */
  private TimePoint findTimePointByTag(String tag) {
    for (TimePoint point : this.timePoints) {
      if (Objects.equals(point.tag, tag)) {
        return point;
      }
    }
    // if none were found, throw exception
    throw new IllegalArgumentException("Tag " + tag + " not found");
  }
}
