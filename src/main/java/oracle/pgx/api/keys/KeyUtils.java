package oracle.pgx.api.keys;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.ErrorMessages;

/**
 * Builds and checks key declarations.
 */
public final class KeyUtils {
  private KeyUtils() {
  }

  /**
   * @return one descriptor for the column, or none if the name is empty
   */
  public static List<KeyColumnDescriptor> createKeyDescriptors(String columnName, IdType type) {
    return columnName.isEmpty() ? Collections.emptyList()
        : Collections.singletonList(new KeyColumnDescriptor(columnName, type));
  }

  /**
   * @throws IllegalArgumentException if a column has no name or a name appears twice
   */
  public static void validateForeignKey(List<? extends ForeignKeyColumnDescriptor> foreignKey) {
    Set<String> names = new HashSet<>();
    for (ForeignKeyColumnDescriptor column : foreignKey) {
      String name = column.getName();
      if (name == null || name.isEmpty() || !names.add(name)) {
        throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_FOREIGN_KEY",
            foreignKey.stream().map(ForeignKeyColumnDescriptor::getName).collect(Collectors.toList())));
      }
    }
  }
}
