package oracle.pgx.common.types;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import oracle.pgx.common.util.ErrorMessages;

/**
 * Lookups shared by the {@link Type} enums.
 */
public final class Types {
  private Types() {
  }

  public static <T extends Type> T getByTypeClass(T[] values, Class<?> typeClass) {
    for (T t : values) {
      if (t.getTypeClass() == typeClass) {
        return t;
      }
    }
    throw new IllegalArgumentException(ErrorMessages.getMessage("UNKNOWN_TYPE",
        values.getClass().getComponentType().getSimpleName(), typeClass, Arrays.toString(values)));
  }

  /**
   * Finds the constant whose key or name equals s, ignoring case; aliases (keys in upper case)
   * are tried first. Null gives null.
   */
  public static <T extends Enum<T> & Type> T parse(Class<T> type, String s, Map<String, T> aliases) {
    if (s == null) {
      return null;
    }
    T alias = aliases.get(s.toUpperCase(Locale.ROOT));
    if (alias != null) {
      return alias;
    }
    for (T t : type.getEnumConstants()) {
      if (t.toKey().equalsIgnoreCase(s) || t.name().equalsIgnoreCase(s)) {
        return t;
      }
    }
    throw new IllegalArgumentException(ErrorMessages.getMessage("UNKNOWN_TYPE", type.getSimpleName(), s,
        Arrays.toString(type.getEnumConstants())));
  }
}
