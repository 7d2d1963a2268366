package oracle.pgx.common.util;

import oracle.pgx.common.ImmutablePair;

/**
 * Splitting and quoting of SQL identifiers.
 */
public final class SqlSanitizationUtils {
  private SqlSanitizationUtils() {
  }

  /**
   * Without a schema, a name of the form schema.name is split at its first dot outside double
   * quotes. Enclosing double quotes are removed from both parts; the case is kept.
   *
   * @return the schema (null if none is given) and the name
   */
  public static ImmutablePair<String, String> parseSchemaAndName(String schema, String name) {
    if (schema == null && name != null) {
      boolean quoted = false;
      for (int i = 0; i < name.length(); i++) {
        char c = name.charAt(i);
        if (c == '"') {
          quoted = !quoted;
        } else if (c == '.' && !quoted) {
          return ImmutablePair.of(unquote(name.substring(0, i)), unquote(name.substring(i + 1)));
        }
      }
    }
    return ImmutablePair.of(unquote(schema), unquote(name));
  }

  private static String unquote(String id) {
    return id != null && id.length() > 1 && id.startsWith("\"") && id.endsWith("\"")
        ? id.substring(1, id.length() - 1).replace("\"\"", "\"") : id;
  }

  /**
   * @return the identifier in double quotes, inner double quotes doubled; null stays null
   */
  public static String quoteIdentifier(String id) {
    return id == null ? null : '"' + id.replace("\"", "\"\"") + '"';
  }
}
