package oracle.pgx.config;

import static oracle.pgx.common.util.ErrorMessages.getMessage;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Map;
import java.util.function.UnaryOperator;

import oracle.pgx.config.TwoTablesRdbmsGraphConfig.Field;

import org.junit.jupiter.api.Test;

class TwoTablesRdbmsGraphConfigTest {

  static TwoTablesRdbmsGraphConfigBuilder builder() {
    return new TwoTablesRdbmsGraphConfigBuilder().setJdbcUrl("jdbc:oracle:thin:@db").setUsername("scott")
        .setPassword("tiger").setNodesTableName("V").setEdgesTableName("E");
  }

  @Test
  void fromJsonOrBuilder() throws IOException {
    TwoTablesRdbmsGraphConfig config = AbstractConfig.fromJson(TwoTablesRdbmsGraphConfig.class, ("{'jdbc_url':"
        + " 'jdbc:oracle:thin:@db', 'username': 'scott', 'password': 'tiger', 'nodes_table_name': 'V',"
        + " 'edges_table_name': 'E', 'vertex_props': [{'name': 'a'}],"
        + " 'loading': {'property_value_delimiter': '|'}}").replace('\'', '"'));
    config.validate();
    assertEquals("V_E", config.getName());
    assertEquals("|", config.getLabelValueDelimiter());
    TwoTablesRdbmsGraphConfig copy = config.toGraphConfigBuilder().setPassword("other").build();
    assertEquals(config, copy);
    assertEquals(config.hashCode(), copy.hashCode());
    assertNotEquals(config, config.toGraphConfigBuilder().setNodesTableName("W").build());
    assertEquals("V_null", builder().setEdgesTableName(null).build().getName());

    assertEquals(8, builder().build().getNumConnections(3, 8));
    assertEquals(12, builder().setNumConnections(4).build().getNumConnections(3, 8));
  }

  @Test
  void validate() {
    Map.<UnaryOperator<TwoTablesRdbmsGraphConfigBuilder>, String>of(
        b -> b.setDataSourceId("ds"), getMessage("DATA_SOURCE_ID_CANNOT_BE_COMBINED_WITH_JDBC"),
        b -> b.setPassword(null), getMessage("KEYSTORE_OR_PWD_REQUIRED"),
        b -> b.setJdbcUrl("jdbc:h2:mem:"), getMessage("INVALID_JDBC_URI", "jdbc:h2:mem:"),
        b -> b.setNodesTableName(null).setEdgesTableName(null), getMessage("TABLE_NAMES_NOT_SET"),
        b -> b.setEdgesTableName(null).set(Field.LOADING, Map.of("skip_vertex_loading", true)),
        getMessage("CANNOT_SKIP_BOTH_EDGES_VERTICES"),
        b -> b.setNodesTableName(null).set(Field.LOADING, Map.of("skip_edge_loading", true)),
        getMessage("CANNOT_SKIP_BOTH_EDGES_VERTICES"),
        b -> b.setNodesTableName("1V"), getMessage("INVALID_NAME", "1V"))
        .forEach((change, message) -> assertEquals(message,
        assertThrows(IllegalArgumentException.class, () -> change.apply(builder()).build()).getMessage()));
    builder().setJdbcUrl("JDBC:ORACLE:THIN:@db").setPassword(null).setKeystoreAlias("pw").build();
    builder().setJdbcUrl(null).setDataSourceId("ds").setEdgesTableName(null).build();
  }
}
