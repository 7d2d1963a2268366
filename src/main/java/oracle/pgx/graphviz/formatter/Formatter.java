package oracle.pgx.graphviz.formatter;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Map;

/**
 * Turns a result set into the output of a front end, driven by request properties.
 */
public interface Formatter<T> {

  T format(EnhancedResultSet result, Map<String, Object> properties) throws JsonProcessingException;
}
