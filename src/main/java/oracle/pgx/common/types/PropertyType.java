package oracle.pgx.common.types;

/**
 * Type of the values of a vertex or edge property.
 */
public enum PropertyType {
  INTEGER, LONG, FLOAT, DOUBLE, BOOLEAN, STRING,
  /** Date without time or time zone. */
  LOCAL_DATE,
  TIME, TIMESTAMP, TIME_WITH_TIMEZONE, TIMESTAMP_WITH_TIMEZONE,
  /** Legacy date type holding a point in time in milliseconds. */
  DATE
}
