package oracle.pgx.common.util;

import java.util.regex.Pattern;

/**
 * Checks names that go into generated SQL: each must be an identifier, optionally qualified with
 * dots, whose parts are plain (letter, then letters, digits, _, $ or #) or double-quoted.
 */
public final class NameValidator {
  private static final String PART = "(?:\\p{L}[\\p{L}\\p{N}_$#]*|\"[^\"]+\")";
  private static final Pattern NAME = Pattern.compile(PART + "(?:\\." + PART + ")*");

  private NameValidator() {
  }

  /**
   * @throws IllegalArgumentException for the first name that is not valid; null names are allowed
   */
  public static void validate(String... names) {
    for (String name : names) {
      if (name != null && !NAME.matcher(name).matches()) {
        throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_NAME", name));
      }
    }
  }
}
