/*
 * Stand-in for the PGQL language library (not served here): the parser of the PGQL subset that the
 * project sends, into a GraphQuery.
 */
package oracle.pgql.lang;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgql.lang.ir.Expr;
import oracle.pgql.lang.ir.Expr.Kind;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.GraphQuery.Direction;
import oracle.pgql.lang.ir.GraphQuery.Path;
import oracle.pgql.lang.ir.GraphQuery.SelectItem;
import oracle.pgql.lang.ir.GraphQuery.Variable;

/**
 * Recursive-descent parser for the forms described at {@link GraphQuery}; keywords are case-insensitive,
 * {@code ?} parameters are numbered from 1 in text order, comments are skipped.
 */
public final class Pgql {

  private static final Set<String> RESERVED = Set.of("SELECT", "DISTINCT", "AS", "FROM", "MATCH", "WHERE",
      "LIMIT", "AND", "OR", "NOT", "IN", "TRUE", "FALSE", "NULL", "ALL", "SHORTEST");
  /**
   * Only these functions, with these argument counts, plus the aggregates COUNT and ARRAY_AGG, are
   * accepted by this stub; the PGQL library also parses others such as MIN, MAX, SUM, AVG, abs,
   * upper and lower.
   */
  private static final Map<String, Integer> FUNCTIONS = Map.of("id", 1, "labels", 1, "label", 1, "has_label", 2,
      "is_source_of", 2);
  private static final List<String> COMPARISONS = List.of("=", "<>", "!=", "<", "<=", ">", ">=");

  /** A token: type w(ord), q(uoted name), s(tring), n(umber), y (symbol) or e(nd); its text; its offset. */
  private record Token(char type, String text, int pos) {
  }

  private final String text;
  private final List<Token> tokens = new ArrayList<>();
  private final GraphQuery query = new GraphQuery();
  private int p;
  private int parameters;

  private Pgql(String text) {
    this.text = text;
  }

  /**
   * This stub's parse is static, returns the GraphQuery itself and throws on a syntax error,
   * whereas the library's Pgql is an instance whose parse returns a PgqlResult that reports
   * errors.
   */
  public static GraphQuery parse(String query) throws PgqlException {
    return new Pgql(query).query();
  }

  private GraphQuery query() throws PgqlException {
    lex();
    if (accept("SELECT")) {
      query.distinct = accept("DISTINCT");
      do {
        Expr e = expr();
        query.select.add(new SelectItem(e, accept("AS") ? name(true) : null));
      } while (accept(","));
      expect("FROM");
      if (!at("MATCH")) {
        query.graphName = name(true);
      }
    }
    expect("MATCH");
    do {
      query.match.add(path());
    } while (accept(","));
    if (accept("WHERE")) {
      query.where = expr();
    }
    if (accept("LIMIT")) {
      query.limit = integer();
    }
    // GROUP BY, HAVING, ORDER BY and OFFSET are not parsed here, so a query with any of them fails
    // at this point, while the library accepts them.
    if (peek().type != 'e') {
      throw fail("end of query");
    }
    return query;
  }

  private Path path() throws PgqlException {
    Path path = new Path();
    // ALL SHORTEST is the only path-finding goal this stub parses; PGQL also has forms such as ANY
    // SHORTEST, TOP k SHORTEST and ANY CHEAPEST.
    if (accept("ALL")) {
      expect("SHORTEST");
      expect("(");
      path.shortest = true;
      path.vertices.add(vertex(false));
      expect("(");
      edge(path, true);
      if (accept("WHERE")) {
        path.where = expr();
      }
      expect(")");
      if (!accept("*")) {
        expect("{");
        expect(",");
        path.maxHops = (int) integer();
        expect("}");
      }
      path.vertices.add(vertex(false));
      expect(")");
      return path;
    }
    path.vertices.add(vertex(false));
    while (at("-") || at("->") || at("<-")) {
      edge(path, false);
    }
    return path;
  }

  private Variable vertex(boolean group) throws PgqlException {
    expect("(");
    // A vertex here holds at most a name: label expressions such as (n:Person) fail, since ':' is
    // not a known symbol, while PGQL accepts labels in patterns.
    Variable v = new Variable(optionalName(), false, group);
    expect(")");
    return v;
  }

  /** Parses an edge and the vertex after it, and adds both to the path. */
  private void edge(Path path, boolean group) throws PgqlException {
    Direction d;
    String name = null;
    if (accept("->")) {
      d = Direction.OUTGOING;
    } else if (accept("<-")) {
      d = Direction.INCOMING;
      if (accept("[")) {
        name = optionalName();
        expect("]");
        expect("-");
      }
    } else {
      expect("-");
      d = Direction.ANY;
      if (accept("[")) {
        name = optionalName();
        expect("]");
        if (accept("->")) {
          d = Direction.OUTGOING;
        } else {
          expect("-");
        }
      }
    }
    Variable e = new Variable(name, true, group);
    e.direction = d;
    Variable left = path.vertices.get(path.vertices.size() - 1);
    Variable right = vertex(group);
    e.source = d == Direction.INCOMING ? right : left;
    e.destination = d == Direction.INCOMING ? left : right;
    path.edges.add(e);
    path.vertices.add(right);
  }

  private Expr expr() throws PgqlException {
    Expr e = and();
    while (accept("OR")) {
      e = binary("OR", e, and());
    }
    return e;
  }

  private Expr and() throws PgqlException {
    Expr e = not();
    while (accept("AND")) {
      e = binary("AND", e, not());
    }
    return e;
  }

  private Expr not() throws PgqlException {
    return accept("NOT") ? new Expr(Kind.NOT, null, null, false, List.of(not())) : comparison();
  }

  private Expr comparison() throws PgqlException {
    Expr e = primary();
    if (accept("IN")) {
      if (at("?")) {
        return binary("IN", e, primary());
      }
      expect("(");
      List<Expr> items = new ArrayList<>();
      do {
        items.add(primary());
      } while (accept(","));
      expect(")");
      return binary("IN", e, new Expr(Kind.LIST, null, null, false, items));
    }
    for (String op : COMPARISONS) {
      if (accept(op)) {
        return binary(op.equals("!=") ? "<>" : op, e, primary());
      }
    }
    return e;
  }

  private Expr primary() throws PgqlException {
    Token t = peek();
    if (accept("(")) {
      Expr e = expr();
      expect(")");
      return e;
    }
    if (accept("?")) {
      return literal(Kind.PARAMETER, ++parameters);
    }
    if (t.type == 's' || t.type == 'n') {
      p++;
      return literal(Kind.LITERAL, t.type == 's' ? t.text : number(t, false));
    }
    if (at("-") && tokens.get(p + 1).type == 'n') {
      p += 2;
      return literal(Kind.LITERAL, number(tokens.get(p - 1), true));
    }
    for (Object constant : new Object[] {true, false, null}) {
      if (accept(String.valueOf(constant))) {
        return literal(Kind.LITERAL, constant);
      }
    }
    if (t.type == 'w' && tokens.get(p + 1).text.equals("(") && tokens.get(p + 1).type == 'y') {
      return call(t);
    }
    String variable = name(false);
    if (accept(".")) {
      Token property = next();
      if (property.type != 'w' && property.type != 'q') {
        p--;
        throw fail("a property name");
      }
      return Expr.prop(variable, property.text);
    }
    return Expr.var(variable);
  }

  private Expr call(Token t) throws PgqlException {
    String f = t.text.toUpperCase();
    p += 2;
    if (f.equals("COUNT") || f.equals("ARRAY_AGG")) {
      boolean distinct = accept("DISTINCT");
      List<Expr> args = f.equals("COUNT") && !distinct && accept("*") ? List.of() : List.of(expr());
      expect(")");
      return new Expr(Kind.AGGREGATE, f, null, distinct, args);
    }
    f = f.toLowerCase();
    Integer arity = FUNCTIONS.get(f);
    if (arity == null) {
      p -= 2;
      throw fail("id, labels, label, has_label, is_source_of, COUNT or ARRAY_AGG");
    }
    List<Expr> args = new ArrayList<>();
    for (int i = 0; i < arity; i++) {
      if (i > 0) {
        expect(",");
      }
      args.add(expr());
    }
    expect(")");
    return new Expr(Kind.CALL, f, null, false, args);
  }

  private static Expr literal(Kind kind, Object value) {
    return new Expr(kind, null, value, false, List.of());
  }

  private static Expr binary(String op, Expr left, Expr right) {
    return new Expr(Kind.BINARY, op, null, false, List.of(left, right));
  }

  private long integer() throws PgqlException {
    Object n = peek().type == 'n' ? number(peek(), false) : null;
    if (!(n instanceof Long)) {
      throw fail("an integer");
    }
    p++;
    return (Long) n;
  }

  private Object number(Token t, boolean negative) throws PgqlException {
    String n = negative ? "-" + t.text : t.text;
    try {
      return n.contains(".") ? (Object) Double.valueOf(n) : Long.valueOf(n);
    } catch (NumberFormatException e) {
      if (n.matches("-?\\d+")) {
        return Double.valueOf(n);
      }
      throw new PgqlException(String.format("Syntax error at position %d: bad number '%s'", t.pos + 1, t.text));
    }
  }

  /** A variable name (or, if {@code quotedToo}, a graph name or alias that may be double-quoted). */
  private String name(boolean quotedToo) throws PgqlException {
    Token t = peek();
    if (t.type == 'w' && !RESERVED.contains(t.text.toUpperCase()) || quotedToo && t.type == 'q') {
      p++;
      return t.text;
    }
    throw fail("a name");
  }

  private String optionalName() throws PgqlException {
    return peek().type == 'w' ? name(false) : null;
  }

  private Token peek() {
    return tokens.get(p);
  }

  private Token next() {
    return tokens.get(p++);
  }

  private boolean at(String s) {
    Token t = peek();
    return (t.type == 'y' || t.type == 'w') && t.text.equalsIgnoreCase(s);
  }

  private boolean accept(String s) {
    if (at(s)) {
      p++;
      return true;
    }
    return false;
  }

  private void expect(String s) throws PgqlException {
    if (!accept(s)) {
      throw fail("'" + s + "'");
    }
  }

  private PgqlException fail(String expected) {
    Token t = peek();
    return new PgqlException(String.format("Syntax error at position %d near '%s': expected %s", t.pos + 1,
        t.type == 'e' ? "end of query" : t.text, expected));
  }

  private void lex() throws PgqlException {
    int i = 0;
    int n = text.length();
    while (i < n) {
      char c = text.charAt(i);
      int start = i;
      if (Character.isWhitespace(c)) {
        i++;
      } else if (text.startsWith("/*", i)) {
        i = text.indexOf("*/", i + 2) + 2;
        if (i < 2) {
          throw new PgqlException(String.format("Syntax error at position %d: unterminated comment", start + 1));
        }
        query.anyPropertyHint |= tokens.isEmpty()
            && text.substring(start + 2, i - 2).trim().equals("ALLOW_REFERENCING_ANY_PROPERTY");
      } else if (Character.isLetter(c) || c == '_' || Character.isDigit(c)) {
        while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
            || Character.isDigit(c) && text.charAt(i) == '.')) {
          i++;
        }
        tokens.add(new Token(Character.isDigit(c) ? 'n' : 'w', text.substring(start, i), start));
      } else if (c == '\'' || c == '"') {
        StringBuilder sb = new StringBuilder();
        while (true) {
          if (++i >= n) {
            throw new PgqlException(String.format("Syntax error at position %d: unterminated %s", start + 1,
                c == '"' ? "quoted name" : "string"));
          }
          if (text.charAt(i) == c && (i + 1 >= n || text.charAt(i + 1) != c)) {
            break;
          }
          i += text.charAt(i) == c ? 1 : 0;
          sb.append(text.charAt(i));
        }
        i++;
        tokens.add(new Token(c == '"' ? 'q' : 's', sb.toString(), start));
      } else {
        String two = text.substring(i, Math.min(i + 2, n));
        String symbol = List.of("->", "<-", "<>", "!=", "<=", ">=").contains(two) ? two : String.valueOf(c);
        // Arithmetic operators such as + and / are rejected here, unlike PGQL, which parses
        // arithmetic expressions.
        if (symbol.length() == 1 && "()[]{},.*?=<>-".indexOf(c) < 0) {
          throw new PgqlException(String.format("Syntax error at position %d: unexpected character '%c'", i + 1, c));
        }
        i += symbol.length();
        tokens.add(new Token('y', symbol, start));
      }
    }
    tokens.add(new Token('e', "", n));
  }
}
