/*
 * Tests how LegacyConfigUtils handles entity provider configs. It turns a legacy key_column into a
 * key descriptor and refuses key_column or key_type where key_columns is expected. It also merges
 * a legacy source_column into a foreign key list.
 */
package oracle.pgx.config.internal;

import static oracle.pgx.common.util.ErrorMessages.getMessage;
import static oracle.pgx.config.internal.LegacyConfigUtils.*;
import static oracle.pgx.config.RdbmsEntityProviderConfig.Field.SOURCE_COLUMN;
import static oracle.pgx.config.RdbmsEntityProviderConfig.Field.SOURCE_KEY_COLUMNS;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.List;

import oracle.pgx.api.keys.ForeignKeyColumnDescriptor;
import oracle.pgx.api.keys.KeyColumnDescriptor;
import oracle.pgx.common.types.IdType;
import oracle.pgx.config.AbstractConfig;
import oracle.pgx.config.EntityProviderConfig;
import oracle.pgx.config.FileEntityProviderConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class LegacyConfigUtilsTest {
  /**
   * Message key used when a legacy field appears where its replacement is expected.
   */
  static final String BETA = "BETA_CONFIG_USED_TOGETHER_WITH_UPDATED_CONFIG";

  static EntityProviderConfig provider(String json) throws IOException {
    return AbstractConfig.fromJson(EntityProviderConfig.class, json.replace('\'', '"'));
  }

  /**
   * With source_column set and an empty list, a one-entry list for that column is built. Without
   * it, the given list comes back unchanged and null becomes empty. Having both sources at once,
   * or a duplicate column, is refused.
   */
  static List<? extends ForeignKeyColumnDescriptor> fk(EntityProviderConfig config,
      List<ForeignKeyColumnDescriptor> list) {
    return extractForeignKeyColumnsFromFields(config, SOURCE_COLUMN, SOURCE_KEY_COLUMNS, list);
  }

  static String refused(Executable check) {
    return assertThrows(IllegalArgumentException.class, check).getMessage();
  }

  @Test
  void legacyKeyDeclaration() throws IOException {
    EntityProviderConfig plain = provider("{'format': 'csv'}");
    checkIfConfigHasLegacyKeyDeclaration(plain);
    assertEquals(List.of(), extractKeyDeclarationFromLegacyConfig(plain));
    EntityProviderConfig keyed = provider("{'format': 'rdbms', 'key_column': 'ID'}");
    KeyColumnDescriptor key = extractKeyDeclarationFromLegacyConfig(keyed).get(0);
    // A legacy key column without key_type gets type LONG.
    assertEquals(List.of("ID", IdType.LONG), List.of(key.getName(), key.getType()));
    assertEquals(getMessage(BETA, "key_column", "key_columns"),
        refused(() -> checkIfConfigHasLegacyKeyDeclaration(keyed)));
    assertEquals(getMessage(BETA, "key_type", "key_columns"),
        refused(() -> checkIfConfigHasLegacyKeyDeclaration(provider("{'format': 'es', 'key_type': 'long'}"))));
    // A config created with no fields set makes the check throw NullPointerException instead of
    // passing.
    assertThrows(NullPointerException.class, () -> checkIfConfigHasLegacyKeyDeclaration(new FileEntityProviderConfig()));
  }

  @Test
  void foreignKeys() throws IOException {
    EntityProviderConfig plain = provider("{'format': 'rdbms'}");
    EntityProviderConfig legacy = provider("{'format': 'rdbms', 'source_column': 'S'}");
    List<ForeignKeyColumnDescriptor> list = List.of(ForeignKeyColumnDescriptor.of("A", null));
    // With no legacy field, the very same list instance is returned.
    assertSame(list, fk(plain, list));
    assertEquals("S", fk(legacy, List.of()).get(0).getName());
    assertEquals(List.of(), fk(plain, null));
    assertEquals(getMessage(BETA, "source_column", "source_key_columns"), refused(() -> fk(legacy, list)));
    refused(() -> fk(plain, List.of(list.get(0), list.get(0))));
  }
}
