package oracle.pgx.common.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * User-facing error messages, looked up by key in the bundle {@code oracle/pgx/common/util/messages}.
 */
public final class ErrorMessages {
  private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("oracle.pgx.common.util.messages");

  private ErrorMessages() {
  }

  /**
   * @return the message of the key with {0}, {1}, ... replaced by the arguments
   */
  public static String getMessage(String key, Object... args) {
    return MessageFormat.format(MESSAGES.getString(key), args);
  }

  /**
   * Like {@link java.util.Objects#requireNonNull(Object, String)}, with a message that names the value.
   */
  public static <T> T requireNonNull(T value, String name) {
    if (value == null) {
      throw new NullPointerException(getMessage("ARGUMENT_NULL", name));
    }
    return value;
  }
}
