/*
 * Stand-in for the PGQL language library (not served here): an expression of a parsed PGQL query.
 */
package oracle.pgql.lang.ir;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

/**
 * An expression node. {@code name} is the variable (VARIABLE, PROPERTY), the function (CALL: id, labels,
 * label, has_label, is_source_of), the aggregate (AGGREGATE: COUNT, ARRAY_AGG; no args for COUNT(*)) or the operator
 * (BINARY: OR, AND, =, <>, <, <=, >, >=, IN); {@code value} is the property name, the literal (String,
 * Long, Double, Boolean or null) or the 1-based number of a PARAMETER. NOT has one arg; LIST is the
 * right side of {@code IN (…)}. toString() prints PGQL.
 */
public final class Expr {

  public enum Kind { VARIABLE, PROPERTY, LITERAL, PARAMETER, CALL, AGGREGATE, NOT, BINARY, LIST }

  public final Kind kind;
  public final String name;
  public final Object value;
  public final boolean distinct;
  public final List<Expr> args;

  public Expr(Kind kind, String name, Object value, boolean distinct, List<Expr> args) {
    this.kind = kind;
    this.name = name;
    this.value = value;
    this.distinct = distinct;
    this.args = args;
  }

  public static Expr var(String variable) {
    return new Expr(Kind.VARIABLE, variable, null, false, List.of());
  }

  public static Expr prop(String variable, String property) {
    return new Expr(Kind.PROPERTY, variable, property, false, List.of());
  }

  /** {@code id(x)}, {@code labels(x)}, {@code label(x)}, {@code has_label(x, l)}, {@code is_source_of(e, v)}. */
  public static Expr call(String function, Expr... args) {
    return new Expr(Kind.CALL, function, null, false, List.of(args));
  }

  public boolean hasAggregate() {
    return kind == Kind.AGGREGATE || args.stream().anyMatch(Expr::hasAggregate);
  }

  /** A name printed plain when it is a simple identifier, else double-quoted. */
  static String ident(String name) {
    return name.matches("[A-Za-z_][A-Za-z0-9_]*") ? name : '"' + name.replace("\"", "\"\"") + '"';
  }

  private int precedence() {
    return kind == Kind.NOT ? 3 : kind != Kind.BINARY ? 5 : name.equals("OR") ? 1 : name.equals("AND") ? 2 : 4;
  }

  private static String wrap(Expr e, int precedence) {
    return e.precedence() < precedence ? "(" + e + ")" : e.toString();
  }

  private String joinArgs() {
    return args.stream().map(Expr::toString).collect(Collectors.joining(", "));
  }

  @Override
  public String toString() {
    switch (kind) {
      case VARIABLE:
        return name;
      case PROPERTY:
        return name + "." + ident((String) value);
      case PARAMETER:
        return "?";
      case LITERAL:
        return value instanceof String ? "'" + ((String) value).replace("'", "''") + "'"
            : value instanceof Double ? BigDecimal.valueOf((Double) value).toPlainString() : String.valueOf(value);
      case CALL:
        return name + "(" + joinArgs() + ")";
      case AGGREGATE:
        return name + "(" + (distinct ? "DISTINCT " : "") + (args.isEmpty() ? "*" : joinArgs()) + ")";
      case LIST:
        return "(" + joinArgs() + ")";
      case NOT:
        return "NOT " + wrap(args.get(0), 3);
      default:
        int p = precedence();
        return wrap(args.get(0), p < 4 ? p : 5) + " " + name + " " + wrap(args.get(1), p + 1);
    }
  }
}
