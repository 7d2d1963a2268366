package oracle.pgx.api.subgraph.internal;

import static oracle.pgx.common.util.ErrorMessages.getMessage;
import static oracle.pgx.common.util.ErrorMessages.requireNonNull;
import static oracle.pgx.common.util.SqlSanitizationUtils.parseSchemaAndName;
import static oracle.pgx.common.util.SqlSanitizationUtils.quoteIdentifier;

import java.util.Objects;

import oracle.pgx.common.ImmutablePair;
import oracle.pgx.config.ConfigField;
import oracle.pgx.config.EntityProviderConfig;
import oracle.pgx.config.PartitionedGraphConfig;
import oracle.pgx.config.ProviderFormat;
import oracle.pgx.config.SourceType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper functions dealing with PartitionedGraphConfig
 */
public final class PgGraphConfigUtil {
  private static final Logger LOG = LoggerFactory.getLogger(PgGraphConfigUtil.class);

  private PgGraphConfigUtil() {
    // no instances of utility class.
  }

  /**
   * A null config yields null instead of an exception; otherwise this is identical to
   * getAndValidateSourceType.
   */
  public static SourceType getAndValidateSourceTypeOrNull(PartitionedGraphConfig graphConfig) {
    if (graphConfig == null) {
      return null;
    }
    return getAndValidateSourceType(graphConfig);
  }

  /**
   * Validates and handles old or new config SOURCE_TYPE field.
   * @return SOURCE_TYPE field from config
   */
  @SuppressWarnings("deprecation")
  public static SourceType getAndValidateSourceType(PartitionedGraphConfig graphConfig) {
    // A non-null SOURCE_TYPE wins, but only if the deprecated PG_VIEW_NAME is unset; if both are
    // set, it throws IllegalStateException. A deprecated PG_VIEW value is rewritten to PG_PGQL, so
    // this method never returns PG_VIEW.
    SourceType sourceType = graphConfig.getSourceType();
    String pgViewName = graphConfig.getPgViewName();
    if (sourceType != null) {
      throwOnConfigFieldClash(pgViewName, PartitionedGraphConfig.Field.PG_VIEW_NAME,
          PartitionedGraphConfig.Field.SOURCE_TYPE);
      if (sourceType == SourceType.PG_VIEW) {
        LOG.warn("Deprecated SourceType is used {} instead of {}", SourceType.PG_VIEW,
            SourceType.PG_PGQL);
        sourceType = SourceType.PG_PGQL;
      }
      return sourceType;
    }
    // Only the deprecated field is set: this is treated as a PGQL source. With neither field set,
    // the result is null.
    if (pgViewName != null) {
      // when config only sets old config, warn user and change source_type to PG_PGQL
      LOG.warn("Deprecated config field {} is used instead of {} and {}",
          PartitionedGraphConfig.Field.PG_VIEW_NAME, PartitionedGraphConfig.Field.SOURCE_TYPE,
          PartitionedGraphConfig.Field.SOURCE_NAME);
      return SourceType.PG_PGQL;
    }
    return null;
  }

  public static String getAndValidateSourceNameOrNull(PartitionedGraphConfig graphConfig) {
    if (graphConfig == null) {
      return null;
    }
    return getAndValidateSourceName(graphConfig);
  }

  /**
   * Validates and handles old or new config SOURCE_NAME field.
   * @return SOURCE_NAME field from config
   */
  @SuppressWarnings("deprecation")
  public static String getAndValidateSourceName(PartitionedGraphConfig graphConfig) {
    String sourceName = graphConfig.getSourceName();
    String pgViewName = graphConfig.getPgViewName();
    // This mirrors getAndValidateSourceType: a non-null SOURCE_NAME together with PG_VIEW_NAME
    // throws, and with only PG_VIEW_NAME set, the view name becomes the source name.
    if (sourceName != null) {
      throwOnConfigFieldClash(pgViewName, PartitionedGraphConfig.Field.PG_VIEW_NAME,
          PartitionedGraphConfig.Field.SOURCE_NAME);
      return sourceName;
    }
    if (pgViewName != null) {
      // when config is old config, warn user and output old pg_view
      LOG.warn("Deprecated config field {} is used instead of {} and {}",
          PartitionedGraphConfig.Field.PG_VIEW_NAME, PartitionedGraphConfig.Field.SOURCE_TYPE,
          PartitionedGraphConfig.Field.SOURCE_NAME);
      return pgViewName;
    }
    return null;
  }

  /**
   * Checks if a config can be used for subgraph loading.
   */
  public static void checkIfConfigCanBeUsedForSubgraphLoading(PartitionedGraphConfig config) {
    // Every vertex and edge provider must use RDBMS format and create key mappings; the first
    // provider that fails throws. Empty provider lists pass both loops. Provider errors are
    // reported before any source-field error.
    for (EntityProviderConfig vertexProvider : config.getVertexProviders()) {
      if (vertexProvider.getFormat() != ProviderFormat.RDBMS) {
        throw new IllegalArgumentException(getMessage("RDBMS_PROVIDER_FORMAT_ONLY_EXPECTED"));
      }
      if (!vertexProvider.getLoading().isCreateKeyMapping()) {
        throw new IllegalArgumentException(getMessage("PROVIDER_KEY_MAPPING_ENABLED_EXPECTED",
            vertexProvider.getName()));
      }
    }
    for (EntityProviderConfig edgeProvider : config.getEdgeProviders()) {
      if (edgeProvider.getFormat() != ProviderFormat.RDBMS) {
        throw new IllegalArgumentException(getMessage("RDBMS_PROVIDER_FORMAT_ONLY_EXPECTED"));
      }
      if (!edgeProvider.getLoading().isCreateKeyMapping()) {
        throw new IllegalArgumentException(
            getMessage("PROVIDER_KEY_MAPPING_ENABLED_EXPECTED", edgeProvider.getName()));
      }
    }
    // requireNonNull fails when neither the new nor the deprecated field is set. A field clash
    // throws IllegalStateException from inside the getter before this check.
    requireNonNull(getAndValidateSourceType(config), PartitionedGraphConfig.Field.SOURCE_TYPE.toKey());
    requireNonNull(getAndValidateSourceName(config), PartitionedGraphConfig.Field.SOURCE_NAME.toKey());
  }

  /**
   * Checks if a config can be used for subgraph PGQL-based expansion. Subgraph PGQL-based expansion expands
   * pattern matched vertices and edges into property graph with schema defined in the config. These
   * pattern matched vertices and edges are shipped from database to server with pattern matched elements
   * reference keys.
   */
  public static void checkIfConfigCanBeUsedForPgqlExpansion(PartitionedGraphConfig config) {
    // Only IllegalArgumentException is wrapped with the expansion message. An
    // IllegalStateException from a field clash propagates unchanged.
    try {
      checkIfConfigCanBeUsedForSubgraphLoading(config);
    } catch (IllegalArgumentException iae) {
      throw new IllegalArgumentException(getMessage("EXPANSION_WITH_PGQL_NOT_POSSIBLE"), iae);
    }
  }

  private static void throwOnConfigFieldClash(String configValue, ConfigField deprecatedField,
      ConfigField newField) {
    if (configValue == null) {
      return;
    }
    LOG.error("Deprecated config field {} was used in combination with {}",
        deprecatedField, newField);
    throw new IllegalStateException(getMessage("DEPRECATED_CONFIG_USED_TOGETHER_WITH_UPDATED_CONFIG",
        deprecatedField, newField));
  }

  /**
   * The expected schema and name come from parseSchemaAndName; the actual values come from the
   * config, with deprecated fields resolved.
   */
  public static void checkIfConfigIsForCorrectGraph(PartitionedGraphConfig config, SourceType type,
      String schema, String graphName) {
    ImmutablePair<String, String> expectedSchemaAndName =
        parseSchemaAndName(schema, graphName);
    String expectedSchema = expectedSchemaAndName.getFirst();
    String expectedName = expectedSchemaAndName.getSecond();

    SourceType actualType = getAndValidateSourceType(config);
    String actualName = getAndValidateSourceName(config);
    String actualSchema = config.getSchema();

    // A schema counts as mismatched only when both sides are non-null. A null schema on either
    // side matches any schema. Names compare with Objects.equals, so two nulls match.
    boolean schemaMismatch = expectedSchema != null && actualSchema != null &&
        !expectedSchema.equals(actualSchema);
    if (schemaMismatch || type != actualType || !Objects.equals(expectedName, actualName)) {
      // The schema appears in the message only when it is the mismatching part; otherwise only the
      // quoted names are shown.
      throw new IllegalArgumentException(getMessage("DB_GRAPH_SOURCE_MISMATCH", type,
          asIdentifier(schemaMismatch, expectedSchema, expectedName),
          actualType == null ? "unknown" : actualType,
          asIdentifier(schemaMismatch, actualSchema, actualName)));
    }
  }

  /**
   * Returns a string of the form 'schema.graphName' when the bool includeSchema is true. Returns
   * only a string of the form 'graphName' otherwise.
   */
  private static String asIdentifier(boolean includeSchema, String schemaName, String graphName) {
    String graphNameQuoted = quoteIdentifier(graphName);
    return includeSchema ? quoteIdentifier(schemaName) + '.' + graphNameQuoted : graphNameQuoted;
  }
}
