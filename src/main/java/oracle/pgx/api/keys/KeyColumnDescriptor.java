package oracle.pgx.api.keys;

import oracle.pgx.common.types.IdType;

/**
 * One column of the key of a vertex or edge provider, with the type of its values.
 */
public class KeyColumnDescriptor {
  private final String name;
  private final IdType type;

  public KeyColumnDescriptor(String name, IdType type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public IdType getType() {
    return type;
  }
}
