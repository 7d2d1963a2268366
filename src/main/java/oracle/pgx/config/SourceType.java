package oracle.pgx.config;

/**
 * What the source of a partitioned graph names.
 */
public enum SourceType {
    /**
     * @deprecated a property graph view is read as {@link #PG_PGQL}
     */
    @Deprecated
    PG_VIEW,
    /** A property graph queried with PGQL. */
    PG_PGQL
}
