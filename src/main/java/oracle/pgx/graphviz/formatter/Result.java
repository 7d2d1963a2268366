package oracle.pgx.graphviz.formatter;

import lombok.Value;

/**
 * A formatted result: its kind and its JSON (the plain text for TEXT).
 */
@Value
public class Result {
  ResultType type;
  String json;
}
