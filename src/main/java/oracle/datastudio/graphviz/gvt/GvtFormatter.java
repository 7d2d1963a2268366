package oracle.datastudio.graphviz.gvt;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Map;

import oracle.datastudio.graphviz.formatter.DataStudioFormatter;
import oracle.datastudio.graphviz.gvt.json.ResultGraph;
import oracle.pgx.graphviz.formatter.EnhancedResultSet;
import oracle.pgx.graphviz.formatter.Result;

/**
 * Formats as DataStudioFormatter does, with the graph in the GVT form of gvt.json.ResultGraph.
 */
public class GvtFormatter extends DataStudioFormatter {

  @Override
  public Result format(EnhancedResultSet result, Map<String, Object> properties) throws JsonProcessingException {
    return format(result, properties, new ResultGraph());
  }
}
