package oracle.pgx.graphviz.driver.pgxPreparedStatement;

import java.util.Set;

/** The comparison operators an expand condition may use. */
public final class ConditionOperator {
  private static final Set<String> OPERATORS = Set.of("=", "!=", "<>", "<", "<=", ">", ">=");

  private ConditionOperator() {
  }

  /** Returns the operator if it is a comparison operator; refuses any other. */
  public static String validateOperator(String operator) {
    if (!OPERATORS.contains(operator)) {
      throw new IllegalArgumentException(String.format("Invalid condition operator '%s'", operator));
    }
    return operator;
  }
}
