/*
 * Turns an enhanced result set into a NETWORK, TEXT or TABLE Result, steered by a property map of
 * paging, row-limit and include settings. Settings are parsed leniently with defaults. format then
 * emits one of three things: a creator-built graph with an optional table, the raw text, or a
 * tab-separated table. Map payloads go through one shared ObjectMapper as JSON.
 */
package oracle.datastudio.graphviz.formatter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import oracle.datastudio.graphviz.ResultGraphCreator;
import oracle.datastudio.graphviz.formatter.json.ResultGraph;
import oracle.pgx.graphviz.formatter.EnhancedResultSet;
import oracle.pgx.graphviz.formatter.Formatter;
import oracle.pgx.graphviz.formatter.Result;
import oracle.pgx.graphviz.formatter.ResultType;
import oracle.pgx.graphviz.formatter.Table;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataStudioFormatter implements Formatter<Result> {
  private static final Logger LOG = LoggerFactory.getLogger(DataStudioFormatter.class);

  @Deprecated
  public static final String MAX_NUM_RESULTS_PROPERTY = "pgx.maxResults";
  public static final String TABLE_MAX_RETURNED_ROWS_PROPERTY = "graphviz.formatter.table.maxRows";
  public static final String PAGINATE_START_PROPERTY = "start";
  public static final String PAGINATE_SIZE_PROPERTY = "size";
  public static final String INCLUDE_TABLE = "includeTable";
  public static final String INCLUDE_NETWORK = "includeNetwork";
  public static final int MAX_NUM_RESULTS_NOT_PRESENT_DEFAULT = -1;
  public static final int TABLE_MAX_RETURNED_ROWS_PROPERTY_DEFAULT = 100;
  public static final int PAGINATE_START_DEFAULT = 0;
  public static final int PAGINATE_SIZE_DEFAULT = 100;
  public static final boolean INCLUDE_TABLE_DEFAULT = true;
  public static final boolean INCLUDE_NETWORK_DEFAULT = true;
  private static final ObjectMapper mapper = new ObjectMapper();

  /**
   * Parses via Double and truncates toward zero, so 2.9 or "2.9" gives 2; an absent key reads as
   * "", which like any non-numeric text fails to parse and yields the default.
   */
  private static int getIntPropertyOrDefault(Map<String, Object> properties, String key, int defaultValue) {
    try {
      return (int)Double.parseDouble(properties.getOrDefault(key, "").toString());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * An absent key yields the default; a present value counts as true only if its text is "true",
   * ignoring case, so "yes" gives false.
   */
  private static boolean getBooleanPropertyOrDefault(Map<String, Object> properties, String key, boolean defaultValue) {
    return Boolean.parseBoolean(properties.getOrDefault(key, defaultValue).toString());

  }
  @Nonnull
  private static String formatTable(@Nonnull EnhancedResultSet result, int start, int size) {

      // Header and rows are tab-joined and rows newline-joined; if skip leaves no rows the text is
      // the header plus a trailing newline. A negative start or size makes skip or limit throw
      // IllegalArgumentException.
      Table table = result.createTableRepresentation();
      return String.join("\t", table.getHeader()) + "\n" +
                StreamSupport.stream(table.getRows().spliterator(), false)
              .skip(start)
              .limit(size)
              .map(cells -> cells.stream().map(DataStudioFormatter::toStringValue)
                      .collect(Collectors.joining("\t")))
              .collect(Collectors.joining("\n"));
  }

  @Nonnull
  public static String toStringValue(@Nullable Object value) {
    if (value == null) {
      return "NULL";
    } else {
        String text = value.toString();
        // Regex-replaces each newline and tab with a backslash plus n or t, so a cell cannot break
        // the tab and newline framing built by formatTable.
        text = text.replaceAll("\\n", "\\\\n"); //escape newlines
        text = text.replaceAll("\\t", "\\\\t"); //escape tabs
        return text;
    }
  }

  @Nonnull
  public Result format(@Nonnull EnhancedResultSet result, @Nonnull Map<String, Object> properties, ResultGraphCreator creator) throws JsonProcessingException {
    int maxNumResults = getIntPropertyOrDefault(properties, MAX_NUM_RESULTS_PROPERTY, MAX_NUM_RESULTS_NOT_PRESENT_DEFAULT);
    // Only -1, from an absent, unparsable or explicit -1 deprecated setting, falls back to the
    // table row limit, default 100.
    if(maxNumResults == MAX_NUM_RESULTS_NOT_PRESENT_DEFAULT){
      maxNumResults = getIntPropertyOrDefault(properties, TABLE_MAX_RETURNED_ROWS_PROPERTY, TABLE_MAX_RETURNED_ROWS_PROPERTY_DEFAULT);
    }
    // start offsets both graph and table, but size reaches only the creator while the table is
    // capped by maxNumResults: start 10, size 20, limit 100 pass (10, 20) to the creator and give
    // table rows 10 to 109.
    int start = getIntPropertyOrDefault(properties, PAGINATE_START_PROPERTY, PAGINATE_START_DEFAULT);
    int size = getIntPropertyOrDefault(properties, PAGINATE_SIZE_PROPERTY, PAGINATE_SIZE_DEFAULT);
    boolean includeTable = getBooleanPropertyOrDefault(properties, INCLUDE_TABLE, INCLUDE_TABLE_DEFAULT);
    boolean includeNetwork = getBooleanPropertyOrDefault(properties, INCLUDE_NETWORK, INCLUDE_NETWORK_DEFAULT);
    // With includeNetwork false a graph result falls to the text or table branch, so includeTable
    // matters only here.
    if (result.hasGraph() && includeNetwork) {
      Map<String, Object> ret = new HashMap<>();
      // The creator gets the graph schema name as owner; this payload's keys are graph, name,
      // schema, resultSetId and, optionally, table.
      ret.put("graph", creator.fromEnhancedResultSet(result, start, size, result.getGraphSchemaName(), result.getGraphName()));
      ret.put("name", result.getGraphName());
      ret.put("schema", result.getGraphSchemaName());
      ret.put("resultSetId", result.getResultSetId());
      if(includeTable) {
        ret.put("table", formatTable(result, start, maxNumResults));
      }
      String json = mapper.writeValueAsString(ret);
      LOG.debug("%network = {}", json);
      return new Result(ResultType.NETWORK, json);
    } else if (result.isText()) {
      LOG.debug("%text = {}", result.getTextResult());
      return new Result(ResultType.TEXT, result.getTextResult());
    } else {
      // This branch always includes the table, plus totalNumResults from the result set.
      Map<String, Object> ret = new HashMap<>();
      ret.put("totalNumResults", result.getNumResults());
      ret.put("table", formatTable(result, start, maxNumResults));
      String json = mapper.writeValueAsString(ret);
      LOG.debug("%table = {}", json);
      return new Result(ResultType.TABLE, json);
    }
  }

  /**
   * Supplies a fresh ResultGraph from the formatter.json package as the creator.
   */
  @Override
  @Nonnull
  public Result format(@Nonnull EnhancedResultSet result, @Nonnull Map<String, Object> properties) throws JsonProcessingException {
    return format(result, properties, new ResultGraph());
  }
}
