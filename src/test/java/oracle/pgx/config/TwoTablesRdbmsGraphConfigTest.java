/*
 * Checks TwoTablesRdbmsGraphConfig, read from JSON or assembled with its builder: the derived
 * name, the label delimiter taken from loading, equality and hashing, and the connection count.
 * Because build validates, every invalid combination fails there with a specific message.
 */
package oracle.pgx.config;

import static oracle.pgx.common.util.ErrorMessages.getMessage;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Map;
import java.util.function.UnaryOperator;

import oracle.pgx.config.TwoTablesRdbmsGraphConfig.Field;

import org.junit.jupiter.api.Test;

class TwoTablesRdbmsGraphConfigTest {

  /**
   * A minimal valid config with URL, user, password and both table names, which each case then
   * alters.
   */
  static TwoTablesRdbmsGraphConfigBuilder builder() {
    return new TwoTablesRdbmsGraphConfigBuilder().set(Field.JDBC_URL, "jdbc:oracle:thin:@db").set(Field.USERNAME, "scott")
        .set(Field.PASSWORD, "tiger").set(Field.NODES_TABLE_NAME, "V").set(Field.EDGES_TABLE_NAME, "E");
  }

  @Test
  void fromJsonOrBuilder() throws IOException {
    TwoTablesRdbmsGraphConfig config = AbstractConfig.fromJson(TwoTablesRdbmsGraphConfig.class, ("{'jdbc_url':"
        + " 'jdbc:oracle:thin:@db', 'username': 'scott', 'password': 'tiger', 'nodes_table_name': 'V',"
        + " 'edges_table_name': 'E', 'vertex_props': [{'name': 'a'}],"
        + " 'loading': {'property_value_delimiter': '|'}}").replace('\'', '"'));
    config.validate();
    // The name joins the nodes and edges table names with an underscore, so V and E give V_E, and
    // a null edges table gives V_null.
    assertEquals("V_E", config.getName());
    assertEquals("|", config.getLabelValueDelimiter());
    // The copy differs only in its password yet equals the original and has the same hash. Table
    // names and the edges key column, by contrast, do take part in equality.
    TwoTablesRdbmsGraphConfig copy = config.toGraphConfigBuilder().set(Field.PASSWORD, "other").build();
    assertEquals(config, copy);
    assertEquals(config.hashCode(), copy.hashCode());
    assertNotEquals(config, config.toGraphConfigBuilder().set(Field.NODES_TABLE_NAME, "W").build());
    assertNotEquals(builder().set(Field.EDGES_KEY_COLUMN, "K").build(), builder().set(Field.EDGES_KEY_COLUMN, "L").build());
    assertEquals("V_null", builder().set(Field.EDGES_TABLE_NAME, null).build().getName());

    // Without NUM_CONNECTIONS the result is the second argument, 8; with 4 set, the same arguments
    // 3 and 8 give 12.
    assertEquals(8, builder().build().getNumConnections(3, 8));
    assertEquals(12, builder().set(Field.NUM_CONNECTIONS, 4).build().getNumConnections(3, 8));
  }

  @Test
  void validate() {
    Map.<UnaryOperator<TwoTablesRdbmsGraphConfigBuilder>, String>of(
        b -> b.set(Field.DATA_SOURCE_ID, "ds"), getMessage("DATA_SOURCE_ID_CANNOT_BE_COMBINED_WITH_JDBC"),
        b -> b.set(Field.PASSWORD, null), getMessage("KEYSTORE_OR_PWD_REQUIRED"),
        b -> b.set(Field.JDBC_URL, "jdbc:h2:mem:"), getMessage("INVALID_JDBC_URI", "jdbc:h2:mem:"),
        b -> b.set(Field.NODES_TABLE_NAME, null).set(Field.EDGES_TABLE_NAME, null), getMessage("TABLE_NAMES_NOT_SET"),
        b -> b.set(Field.EDGES_TABLE_NAME, null).set(Field.LOADING, Map.of("skip_vertex_loading", true)),
        getMessage("CANNOT_SKIP_BOTH_EDGES_VERTICES"),
        b -> b.set(Field.NODES_TABLE_NAME, null).set(Field.LOADING, Map.of("skip_edge_loading", true)),
        getMessage("CANNOT_SKIP_BOTH_EDGES_VERTICES"),
        b -> b.set(Field.NODES_TABLE_NAME, "1V"), getMessage("INVALID_NAME", "1V"))
        .forEach((change, message) -> assertEquals(message,
        assertThrows(IllegalArgumentException.class, () -> change.apply(builder()).build()).getMessage()));
    // Accepted variants: the URL prefix matches regardless of case, a keystore alias replaces the
    // password, and a data source id replaces the URL, with one table name being enough.
    builder().set(Field.JDBC_URL, "JDBC:ORACLE:THIN:@db").set(Field.PASSWORD, null).set(Field.KEYSTORE_ALIAS, "pw").build();
    builder().set(Field.JDBC_URL, null).set(Field.DATA_SOURCE_ID, "ds").set(Field.EDGES_TABLE_NAME, null).build();
  }
}
