package oracle.pgx.config.internal.categorymapping;

import oracle.pgx.config.internal.OpaqueConfig;

/**
 * Mapping of the categories of categorical input properties to model inputs, kept as the JSON gives it.
 */
public class CategoryMappingConfig extends OpaqueConfig {
}
