package oracle.pgx.api.keys;

/**
 * One column of a foreign key, such as the source or destination key of an edge provider.
 */
public class ForeignKeyColumnDescriptor {
  private final String name;
  private final String referencedColumn;

  protected ForeignKeyColumnDescriptor(String name, String referencedColumn) {
    this.name = name;
    this.referencedColumn = referencedColumn;
  }

  /**
   * @param referencedColumn the key column it refers to, or null for the key column at the same
   *     position in the referenced provider's key
   */
  public static ForeignKeyColumnDescriptor of(String name, String referencedColumn) {
    return new ForeignKeyColumnDescriptor(name, referencedColumn);
  }

  public String getName() {
    return name;
  }

  public String getReferencedColumn() {
    return referencedColumn;
  }
}
