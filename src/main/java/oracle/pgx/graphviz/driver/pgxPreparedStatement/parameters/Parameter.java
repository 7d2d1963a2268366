/*
 * Turns request text into typed values for the numbered placeholders of a PGX prepared statement
 * and binds them. The two createParameter overloads parse the text by id type or by property type.
 * Each parse failure becomes a VisualizationException whose message quotes the text and the type.
 * bindValue then picks the statement setter from the runtime class of the parsed value.
 */
package oracle.pgx.graphviz.driver.pgxPreparedStatement.parameters;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.format.DateTimeParseException;

import oracle.pgql.lang.PgqlException;
import oracle.pgx.api.PgxPreparedStatement;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.graphviz.driver.exception.VisualizationException;

/** A value to bind to the 1-based {@code ?} at {@code position} of a prepared statement. */
public class Parameter<T> {
  /**
   * Passed unchanged to whichever setter bindValue picks.
   */
  protected final int position;
  protected final T value;

  public Parameter(int position, T value) {
    this.position = position;
    this.value = value;
  }

  /** An id read as {@link IdType#parse} reads it, as the expand queries' id lists are. */
  public static Parameter<?> createParameter(String value, IdType type, int position) throws VisualizationException {
    try {
      return new Parameter<>(position, type.parse(value));
    } catch (NumberFormatException e) {
      throw new VisualizationException(String.format("'%s' is not a %s value", value, type), e);
    }
  }

  /** The text read as a value of the type; a text that is no such value, or another type, is refused. */
  public static Parameter<?> createParameter(String value, PropertyType type, int position)
      throws VisualizationException {
    try {
      switch (type) {
        case INTEGER:
          return new Parameter<>(position, Integer.valueOf(value));
        case LONG:
          return new Parameter<>(position, Long.valueOf(value));
        case FLOAT:
          return new Parameter<>(position, Float.valueOf(value));
        case DOUBLE:
          return new Parameter<>(position, Double.valueOf(value));
        case BOOLEAN:
          // Boolean.valueOf maps any text other than "true" (in any case) to false, so "yes" would
          // silently bind false. Anything but true or false is refused here, and the
          // NumberFormatException reuses the shared catch and message below.
          if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
            throw new NumberFormatException();
          }
          return new Parameter<>(position, Boolean.valueOf(value));
        case STRING:
          return new Parameter<>(position, value);
        case LOCAL_DATE:
          // The temporal cases use the ISO-8601 parsers of java.time, and a mismatch throws
          // DateTimeParseException, caught below.
          return new Parameter<>(position, LocalDate.parse(value));
        case TIME:
          return new Parameter<>(position, LocalTime.parse(value));
        case TIMESTAMP:
          return new Parameter<>(position, LocalDateTime.parse(value));
        case TIME_WITH_TIMEZONE:
          return new Parameter<>(position, OffsetTime.parse(value));
        case TIMESTAMP_WITH_TIMEZONE:
          return new Parameter<>(position, OffsetDateTime.parse(value));
        // This escapes the catch, being neither caught type, so its message says the type is
        // unsupported rather than that the text is malformed.
        default:
          throw new VisualizationException("Conditions on " + type + " values are not supported");
      }
    } catch (NumberFormatException | DateTimeParseException e) {
      throw new VisualizationException(String.format("'%s' is not a %s value", value, type), e);
    }
  }

  public void bindValue(PgxPreparedStatement statement) throws PgqlException {
    // Each class the PropertyType overload creates maps to exactly one setter, and these classes
    // are unrelated, so the order of the checks does not change the result.
    if (value instanceof Integer i) {
      statement.setInt(position, i);
    } else if (value instanceof Long l) {
      statement.setLong(position, l);
    } else if (value instanceof Float f) {
      statement.setFloat(position, f);
    } else if (value instanceof Double d) {
      statement.setDouble(position, d);
    } else if (value instanceof Boolean b) {
      statement.setBoolean(position, b);
    } else if (value instanceof LocalDate d) {
      statement.setDate(position, d);
    } else if (value instanceof LocalTime t) {
      statement.setTime(position, t);
    } else if (value instanceof LocalDateTime t) {
      statement.setTimestamp(position, t);
    } else if (value instanceof OffsetTime t) {
      statement.setTimeWithTimezone(position, t);
    } else if (value instanceof OffsetDateTime t) {
      statement.setTimestampWithTimezone(position, t);
    } else {
      // Reached for String values, the one remaining type the PropertyType overload produces; a
      // null value also lands here.
      statement.setString(position, (String) value);
    }
  }
}
