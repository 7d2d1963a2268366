package oracle.pgx.common.types;

/**
 * A data type: the Java class of its values and its key in configurations and JSON.
 */
public interface Type {
  Class<?> getTypeClass();

  String toKey();
}
