/*
 * Tests how PgGraphConfigUtil validates partitioned graph configs that load from a database graph:
 * resolving source type and name, including the deprecated pg_view_name key, the checks before
 * PGQL expansion and subgraph loading, and matching a config to a requested graph. config() lets
 * tests write JSON with single quotes, and refused() returns the IllegalArgumentException message.
 */
package oracle.pgx.api.subgraph.internal;

import static oracle.pgx.api.subgraph.internal.PgGraphConfigUtil.*;
import static oracle.pgx.common.util.ErrorMessages.getMessage;
import static oracle.pgx.config.SourceType.PG_PGQL;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import oracle.pgx.config.AbstractConfig;
import oracle.pgx.config.PartitionedGraphConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class PgGraphConfigUtilTest {

  static PartitionedGraphConfig config(String json) throws IOException {
    // Every single quote becomes a double quote, so test values cannot contain apostrophes.
    return AbstractConfig.fromJson(PartitionedGraphConfig.class, json.replace('\'', '"'));
  }

  static String refused(Executable check) {
    return assertThrows(IllegalArgumentException.class, check).getMessage();
  }

  @Test
  void sourceTypeAndName() throws IOException {
    // Both source_type pg_view and the deprecated pg_view_name key resolve to PG_PGQL with the
    // name G.
    for (String json : new String[] {"{'source_type': 'pg_view', 'source_name': 'G'}", "{'pg_view_name': 'G'}"}) {
      assertEquals(PG_PGQL, getAndValidateSourceType(config(json)));
      assertEquals("G", getAndValidateSourceName(config(json)));
    }
    // A config with no source gives a null type.
    assertNull(getAndValidateSourceType(config("{}")));
    // Setting both the old and the new name key is refused with IllegalStateException.
    assertEquals(getMessage("DEPRECATED_CONFIG_USED_TOGETHER_WITH_UPDATED_CONFIG", "pg_view_name", "source_name"),
        assertThrows(IllegalStateException.class,
            () -> getAndValidateSourceName(config("{'source_name': 'G', 'pg_view_name': 'G'}"))).getMessage());
  }

  @Test
  void subgraphLoadingChecks() throws IOException {
    String source = "{'source_type': 'pg_pgql', 'source_name': 'G', ";
    // A provider in rdbms format passes without throwing.
    checkIfConfigCanBeUsedForPgqlExpansion(config(source + "'vertex_providers': [{'name': 'V', 'format': 'rdbms'}]}"));
    // A csv provider is refused; the cause carries the specific reason.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> checkIfConfigCanBeUsedForPgqlExpansion(
        config(source + "'vertex_providers': [{'name': 'V', 'format': 'csv'}]}")));
    assertEquals(getMessage("EXPANSION_WITH_PGQL_NOT_POSSIBLE"), e.getMessage());
    assertEquals(getMessage("RDBMS_PROVIDER_FORMAT_ONLY_EXPECTED"), e.getCause().getMessage());
    // An edge provider with create_key_mapping false is refused, and the message names that
    // provider.
    assertEquals(getMessage("PROVIDER_KEY_MAPPING_ENABLED_EXPECTED", "E"), refused(() -> checkIfConfigCanBeUsedForSubgraphLoading(
        config(source + "'edge_providers': [{'name': 'E', 'format': 'rdbms', 'loading': {'create_key_mapping': false}}]}"))));
    assertThrows(NullPointerException.class,
        () -> checkIfConfigCanBeUsedForSubgraphLoading(config("{'source_type': 'pg_pgql'}")));
  }

  @Test
  void configForTheRequestedGraph() throws IOException {
    PartitionedGraphConfig config = config("{'schema': 'S', 'source_type': 'pg_pgql', 'source_name': 'G'}");
    // With no schema argument, both the qualified S.G and the bare G match, because the config's
    // schema S fills in.
    checkIfConfigIsForCorrectGraph(config, PG_PGQL, null, "S.G");
    checkIfConfigIsForCorrectGraph(config, PG_PGQL, null, "G");
    // Schema T differs from S, and the message quotes both names.
    assertEquals(getMessage("DB_GRAPH_SOURCE_MISMATCH", PG_PGQL, "\"T\".\"G\"", PG_PGQL, "\"S\".\"G\""),
        refused(() -> checkIfConfigIsForCorrectGraph(config, PG_PGQL, "T", "G")));
    // A config without source_type is reported with the type unknown.
    assertEquals(getMessage("DB_GRAPH_SOURCE_MISMATCH", PG_PGQL, "\"H\"", "unknown", "\"G\""),
        refused(() -> checkIfConfigIsForCorrectGraph(
            config("{'schema': 'S', 'source_name': 'G'}"), PG_PGQL, "S", "H")));
  }
}
