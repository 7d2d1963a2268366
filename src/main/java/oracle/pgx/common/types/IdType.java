/*
 * Lists the id types INTEGER, LONG and STRING, each tied to a Java class. It converts them to and
 * from lowercase JSON keys, raw strings and the matching PropertyType constants. Jackson writes
 * each constant through toKey and reads it through parseIdType, which hands Types.parse the
 * ALIASES map so that INT stands for INTEGER.
 */
package oracle.pgx.common.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

import oracle.pgx.common.util.ErrorMessages;

public enum IdType implements Type {
  INTEGER(Integer.class), LONG(Long.class), STRING(String.class);

  /**
   * These are extra names that parseIdType accepts. The static block fills the map once, when the
   * class is initialised.
   */
  private static final Map<String, IdType> ALIASES = new HashMap<>();

  static {
    ALIASES.put("INT", INTEGER);
  }

  public static IdType getTypeFor(Class<?> typeClass) {
    return Types.getByTypeClass(values(), typeClass);
  }

  @JsonCreator
  public static IdType parseIdType(String s) {
    return Types.parse(IdType.class, s, ALIASES);
  }

  private final Class<?> typeClass;

  IdType(Class<?> typeClass) {
    this.typeClass = typeClass;
  }

  public static PropertyType toPropertyType(IdType idType) {
    if (idType == null) {
      return null;
    }
    switch (idType) {
    case INTEGER:
      return PropertyType.INTEGER;
    case LONG:
      return PropertyType.LONG;
    case STRING:
      return PropertyType.STRING;
    default:
      throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", idType));
    }
  }

  @Override
  public Class<?> getTypeClass() {
    return this.typeClass;
  }

  /**
   * A null input gives null back. INTEGER and LONG throw NumberFormatException on text that is not
   * a number or is out of range. For example, "3000000000" fails for INTEGER but parses for LONG.
   */
  public Object parse(String s) {
    if (s == null) {
      return null;
    }
    switch (this) {
    case INTEGER:
      return Integer.valueOf(s);
    case LONG:
      // Decimal like INTEGER, so "010" gives 10 and "0x1F" throws NumberFormatException.
      return Long.valueOf(s);
    case STRING:
      return s;
    default:
      throw new UnsupportedOperationException("can't parse " + this);
    }
  }

  @Override
  @JsonValue
  public String toKey() {
    // LONG becomes "long", and toString returns the same text.
    return this.name().toLowerCase();
  }

  /**
   * This is the inverse of toPropertyType. Any PropertyType other than STRING, INTEGER or LONG
   * throws IllegalArgumentException.
   */
  public static IdType fromPropertyType(PropertyType t) {
    if (t == null) {
      return null;
    }
    switch (t) {
    case STRING:
      return STRING;
    case INTEGER:
      return INTEGER;
    case LONG:
      return LONG;
    default:
      throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_TYPE", t));
    }
  }

  @Override
  public String toString() {
    return toKey();
  }
}
