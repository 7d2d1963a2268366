package oracle.pgx.graphviz.driver.pgxPreparedStatement;

import java.util.ArrayList;
import java.util.List;

import oracle.pgql.lang.PgqlException;
import oracle.pgx.common.types.IdType;

/** Helpers of the prepared expand queries. */
public final class PgxPreparedStatementUtils {

  private PgxPreparedStatementUtils() {
  }

  /** The ids as values of the id type (Integer, Long or String), to bind as an array parameter. */
  public static List<Object> getListIds(String[] ids, IdType idType) {
    List<Object> values = new ArrayList<>();
    for (String id : ids) {
      values.add(idType.parse(id));
    }
    return values;
  }

  /** The property name for use inside double quotes. */
  public static String formatPropertyName(String name) {
    return name.replace("\"", "\"\"");
  }

  /** The conditions joined by AND or OR (any case); another operator is refused. */
  public static String joiningConditions(List<StringBuilder> conditions, String operator) throws PgqlException {
    String join = " " + String.valueOf(operator).toUpperCase() + " ";
    if (!join.equals(" AND ") && !join.equals(" OR ")) {
      throw new PgqlException(String.format("Invalid condition operator '%s': use AND or OR", operator));
    }
    return String.join(join, conditions);
  }

  /** {@code (s)-()-…-[e]-()}: the edge {@code e} at the {@code hops}-th step from {@code s}. */
  public static String getExpandMatchClause(int hops, String source, String edge) {
    return String.format("(%s)-%s[%s]-()", source, "()-".repeat(hops - 1), edge);
  }
}
