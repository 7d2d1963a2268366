package oracle.pgx.common.types;

/**
 * How the vertices or edges of a graph are identified.
 */
public enum IdStrategy {
  /** The entities have no ids. */
  NO_IDS,
  /** The key of each entity is its id. */
  KEYS_AS_IDS,
  /** Ids are generated while loading and may differ between loads. */
  UNSTABLE_GENERATED_IDS,
  /** Ids name the provider (table) an entity comes from together with its key. */
  PARTITIONED_IDS
}
