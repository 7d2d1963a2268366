/*
 * Exercises IdType's parsing of type names and values, its JSON mapping and its conversion to and
 * from PropertyType. Names match regardless of case and accept the alias int. Unknown names and
 * non-id property types are rejected with messages that list the allowed choices.
 */
package oracle.pgx.common.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class IdTypeTest {

  @Test
  void parsesNamesAliasAndValues() throws Exception {
    assertEquals(IdType.INTEGER, IdType.parseIdType("integer"));
    assertEquals(IdType.INTEGER, IdType.parseIdType("int"));
    assertEquals(IdType.LONG, IdType.parseIdType("LONG"));
    // Leading zeros are read as decimal, so "010" gives 10, while a hex prefix is refused by both
    // numeric types.
    assertEquals(10L, IdType.LONG.parse("010"));
    assertThrows(NumberFormatException.class, () -> IdType.LONG.parse("0x1F"));
    assertThrows(NumberFormatException.class, () -> IdType.INTEGER.parse("0x1F"));
    assertEquals("Unknown IdType 'double'; expected one of [integer, long, string]",
        assertThrows(IllegalArgumentException.class, () -> IdType.parseIdType("double")).getMessage());

    ObjectMapper mapper = new ObjectMapper();
    // Serialisation writes the lower-case name, and reading uses the same lenient name matching,
    // so "INT" yields INTEGER.
    assertEquals("\"long\"", mapper.writeValueAsString(IdType.LONG));
    assertEquals(IdType.INTEGER, mapper.readValue("\"INT\"", IdType.class));
    assertEquals(IdType.STRING, IdType.getTypeFor(String.class));
  }

  @Test
  void mapsToAndFromPropertyType() {
    for (IdType t : IdType.values()) {
      assertEquals(t, IdType.fromPropertyType(IdType.toPropertyType(t)));
    }
    assertNull(IdType.toPropertyType(null));
    assertEquals("Type DOUBLE cannot be used for ids; only integer, long and string can",
        assertThrows(IllegalArgumentException.class, () -> IdType.fromPropertyType(PropertyType.DOUBLE))
            .getMessage());
  }
}
