package oracle.pgx.common;

import java.util.Arrays;

/**
 * Thrown when code meets an enum constant it has no case for.
 */
public class IllegalEnumConstantException extends IllegalArgumentException {

  private IllegalEnumConstantException(String message) {
    super(message);
  }

  public static <E extends Enum<E>> IllegalEnumConstantException create(E value, E[] handled) {
    return new IllegalEnumConstantException("unexpected " + value.getDeclaringClass().getSimpleName()
        + " constant " + value + "; handled: " + Arrays.toString(handled));
  }
}
