/*
 * Stand-in for the database's JDBC driver (not served here): a session, as the user given (user =
 * schema, upper case), on ONE H2 database in Oracle mode. Settings (system properties):
 * standin.h2.url (default jdbc:h2:mem:standin;MODE=Oracle;DB_CLOSE_DELAY=-1) and
 * standin.db.version (default 23.7; the graph-JSON block needs 23.4). Plain SQL goes to H2
 * unchanged. Emulated:
 * - DECLARE c SYS_REFCURSOR; BEGIN OPEN c FOR ?; ? := DBMS_SQL.TO_CURSOR_NUMBER(c); END; runs the
 *   query and keeps its rows under a new cursor number, in this session;
 * - <declarations> BEGIN ? := ORA_SQLGRAPH_TO_JSON(cursor, start, size); END; computes in Java what
 *   cust_sqlgraph_json.sql computes, and closes the cursor. As H2 has no GRAPH_TABLE, a query
 *   marks vertex/edge ids with JSON columns (JSON_OBJECT) like VERTEX_ID/EDGE_ID give:
 *   {"GRAPH_OWNER":o,"GRAPH_NAME":g,"ELEM_TABLE":element,"KEY_VALUE":{"KEY_COLUMN":value}};
 * - WITH FUNCTION f(params) RETURN t IS BEGIN RETURN expr; END; SELECT f(?, ..) .. (or a body
 *   "SELECT expr INTO v FROM ..; RETURN v;"): the call becomes the expression, run on H2;
 * - SYS_CONTEXT('userenv','service_name') (the URL's service: after its last '/' or ':') and
 *   JSON_VALUE(json, '$.KEY'), as H2 aliases;
 * - the dictionary tables of VIEWS, created empty in schema SYS, searched by every session after
 *   its own schema; a caller fills them.
 */
package oracle.jdbc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamWriteFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInSession implements InvocationHandler {

  private static final ObjectMapper M = JsonMapper.builder()
      .enable(StreamWriteFeature.WRITE_BIGDECIMAL_AS_PLAIN)
      .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS).build();
  private static final String SELF = StandInSession.class.getName();
  private static final AtomicInteger CURSOR_NUMBERS = new AtomicInteger();
  private static final Pattern CURSOR_BLOCK = Pattern.compile("(?is)\\s*DECLARE\\s+(\\w+)\\s+"
      + "SYS_REFCURSOR;\\s*BEGIN\\s+OPEN\\s+\\1\\s+FOR\\s+\\?;\\s*\\?\\s*:=\\s*"
      + "DBMS_SQL\\.TO_CURSOR_NUMBER\\(\\1\\);\\s*END;\\s*");
  private static final Pattern GRAPH_BLOCK = Pattern.compile(
      "(?is).*\\bBEGIN\\s+\\?\\s*:=\\s*ORA_SQLGRAPH_TO_JSON\\(\\?,\\s*\\?,\\s*\\?\\);\\s*END;\\s*");
  private static final Pattern WITH_FUNCTION = Pattern.compile("(?is)(?:\\s*--[^\\n]*)*\\s*"
      + "WITH\\s+FUNCTION\\s+(\\w+)\\s*\\((.*?)\\)\\s*RETURN\\s+\\w+\\s+[IA]S\\s.*?\\bBEGIN\\s+"
      + "(?:RETURN\\s+(.*?)|SELECT\\s+(.*?)\\s+INTO\\s+\\w+\\s+(FROM\\s.*?);\\s*RETURN\\s+\\w+);"
      + "\\s*END;\\s*(SELECT\\s.*)");
  private static final Pattern TOKENS =
      Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"|\\w+|[^'\"\\w]+");
  /** The dictionary tables; an untyped column is VARCHAR. */
  private static final String VIEWS = "V$PDBS(CLOUD_IDENTITY);"
      + "ALL_PROPERTY_GRAPHS(OWNER, GRAPH_NAME);"
      + "ALL_PG_ELEMENTS(OWNER, GRAPH_NAME, ELEMENT_NAME, ELEMENT_KIND, OBJECT_OWNER, OBJECT_NAME);"
      + "ALL_PG_ELEMENT_LABELS(OWNER, GRAPH_NAME, ELEMENT_NAME, LABEL_NAME);"
      + "ALL_PG_PROP_DEFINITIONS(OWNER, GRAPH_NAME, ELEMENT_NAME, PROPERTY_NAME, "
      + "PROPERTY_EXPRESSION);"
      + "ALL_PG_EDGE_RELATIONSHIPS(OWNER, GRAPH_NAME, EDGE_TAB_NAME, VERTEX_TAB_NAME, EDGE_END, "
      + "EDGE_COL_NAME, VERTEX_COL_NAME, ORDINAL_POSITION INT)";
  private static final String WHERE_ELEMENT = " WHERE OWNER = ? AND GRAPH_NAME = ? AND ";
  private static final String NO_ID_COLUMN = "Please add vertex_id/edge_id to the COLUMNS clause "
      + "and project the corresponding column name in the SELECT clause";

  /** An open cursor: whether it has JSON columns, and their values in each row. */
  private record Cursor(boolean hasIdColumns, List<String[]> rows) {
  }

  private final Connection h2;
  private final String user;
  private final Map<Integer, Cursor> cursors = new HashMap<>();
  private OracleConnection self;

  private StandInSession(Connection h2, String user) {
    this.h2 = h2;
    this.user = user;
  }

  /**
   * The password is never read here, so any password logs on, unlike the Oracle database, which
   * checks it. Only a missing or empty user gives ORA-01017.
   */
  static OracleConnection open(String url, String user) throws SQLException {
    if (user == null || user.isEmpty()) {
      throw ora(1017, "invalid username/password; logon denied");
    }
    String schema = '"' + user.toUpperCase(Locale.ROOT).replace("\"", "\"\"") + '"';
    Connection h2 = org.h2.Driver.load().connect(System.getProperty("standin.h2.url",
        "jdbc:h2:mem:standin;MODE=Oracle;DB_CLOSE_DELAY=-1"), new java.util.Properties());
    try (Statement st = h2.createStatement()) {
      synchronized (StandInSession.class) {
        st.execute("CREATE SCHEMA IF NOT EXISTS SYS");
        st.execute("CREATE ALIAS IF NOT EXISTS SYS.SYS_CONTEXT FOR '" + SELF + ".sysContext'");
        st.execute("CREATE ALIAS IF NOT EXISTS SYS.JSON_VALUE FOR '" + SELF + ".jsonValue'");
        for (String view : VIEWS.split(";")) {
          st.execute("CREATE TABLE IF NOT EXISTS SYS."
              + view.replaceAll("(\\w)(?<!INT)([,)])", "$1 VARCHAR$2"));
        }
        st.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
      }
      st.execute("SET SCHEMA " + schema);
      st.execute("SET SCHEMA_SEARCH_PATH " + schema + ", SYS");
    }
    String service = url.replaceFirst("\\?.*", "");
    service = service.substring(Math.max(service.lastIndexOf('/'), service.lastIndexOf(':')) + 1);
    try (PreparedStatement ps = h2.prepareStatement("SET @SERVICE_NAME = ?")) {
      ps.setString(1, service);
      ps.execute();
    }
    StandInSession session = new StandInSession(h2, user.toUpperCase(Locale.ROOT));
    session.self = proxy(OracleConnection.class, session);
    return session.self;
  }

  /** H2 alias SYS_CONTEXT: the service name of the session's URL. */
  public static String sysContext(Connection h2, String namespace, String key) throws SQLException {
    // Only USERENV and SERVICE_NAME are answered, and any other namespace or key gives NULL here.
    // Oracle's SYS_CONTEXT also serves many other USERENV parameters, such as the session user or
    // the current schema.
    if (!"USERENV".equalsIgnoreCase(namespace) || !"SERVICE_NAME".equalsIgnoreCase(key)) {
      return null;
    }
    try (Statement s = h2.createStatement(); ResultSet rs = s.executeQuery("CALL @SERVICE_NAME")) {
      return rs.next() ? rs.getString(1) : null;
    }
  }

  /** H2 alias JSON_VALUE: the scalar at a path $.KEY(.KEY)*, NULL when absent or on error. */
  public static String jsonValue(String json, String path) {
    try {
      // Only dotted object keys are followed, by turning $.A.B into the pointer /A/B. Oracle's
      // JSON_VALUE accepts full SQL/JSON paths, with array steps and filters, which this stub does
      // not understand.
      JsonNode value = M.readTree(json).at(path.substring(1).replace('.', '/'));
      return value.isValueNode() ? value.asText() : null;
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
    switch (m.getName()) {
      case "prepareCall":
        if (CURSOR_BLOCK.matcher((String) a[0]).matches()) {
          return block(this::openCursor);
        } else if (GRAPH_BLOCK.matcher((String) a[0]).matches()) {
          return block(this::graphJson);
        }
        break;
      case "prepareStatement":
        Matcher with = WITH_FUNCTION.matcher((String) a[0]);
        if (with.matches()) {
          return withFunction(with);
        }
        break;
      case "getMetaData":
        DatabaseMetaData md = h2.getMetaData();
        String[] version = dbVersion().split("\\.");
        return proxy(DatabaseMetaData.class, (p, mm, ma) -> switch (mm.getName()) {
          case "getUserName" -> user;
          case "getConnection" -> self;
          case "getDatabaseProductVersion" -> dbVersion();
          case "getDatabaseMajorVersion" -> Integer.parseInt(version[0]);
          case "getDatabaseMinorVersion" -> Integer.parseInt(version[1]);
          default -> call(md, mm, ma);
        });
      default:
    }
    Object result = call(h2, m, a);
    if (!(result instanceof Statement st)) {
      return result;
    }
    Class<? extends Statement> type = st instanceof CallableStatement
        ? OracleCallableStatement.class
        : st instanceof PreparedStatement ? PreparedStatement.class : Statement.class;
    return proxy(type, (p, sm, sa) -> jsonAsText(call(st, sm, sa)));
  }

  /** A result set whose JSON values read as their text (H2 gives bytes), as on the database. */
  private static Object jsonAsText(Object result) {
    if (!(result instanceof ResultSet rs)) {
      return result;
    }
    return proxy(ResultSet.class, (p, m, a) -> {
      Object value = call(rs, m, a);
      if (!(value instanceof byte[]) || !m.getName().equals("getObject") || a.length > 1) {
        return value;
      }
      int column = a[0] instanceof Integer i ? i : rs.findColumn((String) a[0]);
      boolean json = "JSON".equals(rs.getMetaData().getColumnTypeName(column));
      return json ? rs.getString(column) : value;
    });
  }

  private interface Block {
    Object run(Map<Integer, Object> in) throws SQLException;
  }

  /** An anonymous block with one OUT parameter: IN values by index, the OUT value after execute. */
  private static OracleCallableStatement block(Block body) {
    Map<Integer, Object> in = new HashMap<>();
    Object[] out = new Object[1];
    return proxy(OracleCallableStatement.class, (p, m, a) -> switch (m.getName()) {
      case "execute" -> {
        out[0] = body.run(in);
        yield false;
      }
      // Here registerOutParameter and close do nothing, and any other method not listed that is
      // not an indexed setter throws SQLFeatureNotSupportedException. A real Oracle callable
      // statement supports the full CallableStatement interface.
      case "registerOutParameter", "close" -> null;
      case "getInt" -> ((Number) out[0]).intValue();
      case "getLong" -> ((Number) out[0]).longValue();
      case "getString", "getObject" -> out[0];
      default -> {
        if (!m.getName().startsWith("set") || a == null || !(a[0] instanceof Integer)) {
          throw new SQLFeatureNotSupportedException(m.getName());
        }
        yield in.put((Integer) a[0], m.getName().equals("setNull") ? null : a[1]);
      }
    });
  }

  private Object openCursor(Map<Integer, Object> in) throws SQLException {
    // The stub keeps only the text of the JSON columns of each row and discards the rest. An
    // Oracle DBMS_SQL cursor keeps every column for describing and fetching.
    try (Statement st = h2.createStatement(); ResultSet rs = st.executeQuery((String) in.get(1))) {
      List<Integer> idColumns = new ArrayList<>();
      for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
        if ("JSON".equals(rs.getMetaData().getColumnTypeName(i))) {
          idColumns.add(i);
        }
      }
      List<String[]> rows = new ArrayList<>();
      while (rs.next()) {
        String[] row = new String[idColumns.size()];
        for (int i = 0; i < row.length; i++) {
          row[i] = rs.getString(idColumns.get(i));
        }
        rows.add(row);
      }
      int number = CURSOR_NUMBERS.incrementAndGet();
      cursors.put(number, new Cursor(!idColumns.isEmpty(), rows));
      return number;
    }
  }

  /** ORA_SQLGRAPH_TO_JSON(cursor, start, size): the graph of rows start .. start+size-1. */
  private Object graphJson(Map<Integer, Object> in) throws SQLException {
    String[] version = dbVersion().split("\\.");
    if (Integer.parseInt(version[0]) * 100 + Integer.parseInt(version[1]) < 2304) {
      throw ora(6553, "PLS-201: identifier 'ALL_PG_ELEMENTS' must be declared");
    }
    Cursor cursor = cursors.remove(((Number) in.get(2)).intValue());
    if (cursor == null) {
      throw ora(1001, "invalid cursor");
    } else if (!cursor.hasIdColumns()) {
      throw ora(20000, NO_ID_COLUMN);
    }
    int total = cursor.rows().size();
    int start = ((Number) in.get(3)).intValue();
    int end = in.get(4) == null ? total : Math.min(total, start + ((Number) in.get(4)).intValue());
    if (end <= start) {
      throw ora(1403, "no data found");
    }
    GraphBuilder graph = new GraphBuilder();
    for (String[] row : cursor.rows().subList(start, end)) {
      for (String value : row) {
        JsonNode id = value == null ? null : readJson(value);
        if (id != null && id.has("ELEM_TABLE")) {
          graph.add(id);
        }
      }
    }
    ObjectNode result = M.createObjectNode();
    result.set("vertices", graph.vertices);
    result.set("edges", graph.edges);
    return write(result.put("numResults", total).put("graphOwner", graph.owner)
        .put("graphName", graph.name).put("isLastResultSet", end == total));
  }

  /** Vertices and edges of the ids met, each once, edges with their end vertices. */
  private final class GraphBuilder {
    final ArrayNode vertices = M.createArrayNode();
    final ArrayNode edges = M.createArrayNode();
    final Set<String> seen = new HashSet<>();
    String owner;
    String name;

    String add(JsonNode idJson) throws SQLException {
      String graphOwner = idJson.path("GRAPH_OWNER").asText();
      String graphName = idJson.path("GRAPH_NAME").asText();
      String elemTable = idJson.path("ELEM_TABLE").asText();
      ObjectNode idNode = M.createObjectNode().put("GRAPH_OWNER", graphOwner).put("GRAPH_NAME", graphName)
          .put("ELEM_TABLE", elemTable);
      idNode.set("KEY_VALUE", idJson.path("KEY_VALUE"));
      String id = write(idNode);
      if (!seen.add(id)) {
        return id;
      }
      if (owner == null) {
        owner = graphOwner;
        name = graphName;
      }
      List<Object[]> element = query("SELECT ELEMENT_KIND, OBJECT_OWNER, OBJECT_NAME FROM "
          + "SYS.ALL_PG_ELEMENTS" + WHERE_ELEMENT + "ELEMENT_NAME = ?", graphOwner, graphName, elemTable);
      if (element.isEmpty()) {
        throw ora(1403, "no data found");
      }
      boolean isEdge = "EDGE".equals(element.get(0)[0]);
      ObjectNode node = M.createObjectNode().put("id", id);
      ArrayNode labels = node.putArray("labels");
      for (Object[] label : query("SELECT LABEL_NAME FROM SYS.ALL_PG_ELEMENT_LABELS" + WHERE_ELEMENT
          + "ELEMENT_NAME = ? ORDER BY 1", graphOwner, graphName, elemTable)) {
        labels.add((String) label[0]);
      }
      List<Object[]> props = query("SELECT PROPERTY_NAME, PROPERTY_EXPRESSION FROM "
          + "SYS.ALL_PG_PROP_DEFINITIONS" + WHERE_ELEMENT + "ELEMENT_NAME = ?", graphOwner, graphName, elemTable);
      List<Object[]> ends = isEdge ? query("SELECT EDGE_END, VERTEX_TAB_NAME, EDGE_COL_NAME, "
          + "VERTEX_COL_NAME FROM SYS.ALL_PG_EDGE_RELATIONSHIPS" + WHERE_ELEMENT
          + "EDGE_TAB_NAME = ? ORDER BY EDGE_END, ORDINAL_POSITION", graphOwner, graphName, elemTable) : List.of();
      StringBuilder sql = new StringBuilder("SELECT 0");
      props.forEach(p -> sql.append(", ").append(p[1]));
      ends.forEach(end -> sql.append(", ").append(quote(end[2])));
      sql.append(" FROM ").append(quote(element.get(0)[1])).append('.')
          .append(quote(element.get(0)[2])).append(" WHERE 1 = 1");
      List<Object> keys = new ArrayList<>();
      idJson.path("KEY_VALUE").fields().forEachRemaining(k -> {
        sql.append(" AND ").append(quote(k.getKey())).append(" = ?");
        keys.add(k.getValue().isNumber() ? k.getValue().decimalValue() : k.getValue().asText());
      });
      ObjectNode properties = node.putObject("properties");
      Map<Object, ObjectNode> endIds = new LinkedHashMap<>();
      try (PreparedStatement ps = h2.prepareStatement(sql.toString())) {
        for (int i = 0; i < keys.size(); i++) {
          ps.setObject(i + 1, keys.get(i));
        }
        ResultSet rs = ps.executeQuery();
        if (!rs.next()) {
          throw ora(1403, "no data found");
        }
        int col = 2;
        for (Object[] p : props) {
          Object v = rs.getObject(col);
          properties.set((String) p[0], v == null || v instanceof Number || v instanceof Boolean
              ? M.valueToTree(v) : TextNode.valueOf(rs.getString(col)));
          col++;
        }
        for (Object[] end : ends) {
          ObjectNode endId = endIds.computeIfAbsent(end[0], k -> M.createObjectNode()
              .put("GRAPH_OWNER", graphOwner).put("GRAPH_NAME", graphName).put("ELEM_TABLE", (String) end[1]));
          endId.withObjectProperty("KEY_VALUE")
              .set((String) end[3], M.valueToTree(rs.getObject(col++)));
        }
      }
      if (isEdge) {
        node.put("source", add(endIds.get("SOURCE")));
        node.put("target", add(endIds.get("DESTINATION")));
        edges.add(node);
      } else {
        vertices.add(node);
      }
      return id;
    }
  }

  /** WITH FUNCTION: the call becomes the body's expression, whose parameters are bound by name. */
  private PreparedStatement withFunction(Matcher with) throws SQLException {
    List<String> params = new ArrayList<>();
    for (String param : with.group(2).split(",")) {
      params.add(param.trim().split("\\s+")[0].toUpperCase(Locale.ROOT));
    }
    String body = with.group(3) != null ? with.group(3)
        : "SELECT " + with.group(4) + " " + with.group(5);
    StringBuilder expr = new StringBuilder("(");
    List<Integer> positions = new ArrayList<>();
    Matcher token = TOKENS.matcher(body);
    while (token.find()) {
      int param = params.indexOf(token.group().toUpperCase(Locale.ROOT));
      expr.append(param < 0 ? token.group() : "?");
      if (param >= 0) {
        positions.add(param + 1);
      }
    }
    // Only the first call of the function in the SELECT is rewritten, and its arguments may not
    // contain parentheses. Oracle lets a WITH FUNCTION be called any number of times, with any
    // argument expressions.
    String sql = with.group(6).replaceFirst("(?i)\\b" + with.group(1) + "\\s*\\([^)]*\\)",
        Matcher.quoteReplacement(expr.append(')').toString()));
    PreparedStatement ps = h2.prepareStatement(sql);
    return proxy(PreparedStatement.class, (p, m, a) -> {
      if (!m.getName().startsWith("set") || a == null || !(a[0] instanceof Integer)) {
        return jsonAsText(call(ps, m, a));
      }
      int param = (Integer) a[0];
      for (int i = 0; i < positions.size(); i++) {
        if (positions.get(i) == param) {
          a[0] = i + 1;
          call(ps, m, a);
        }
      }
      return null;
    });
  }

  private List<Object[]> query(String sql, Object... values) throws SQLException {
    try (PreparedStatement ps = h2.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        ps.setObject(i + 1, values[i]);
      }
      List<Object[]> rows = new ArrayList<>();
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        Object[] row = new Object[rs.getMetaData().getColumnCount()];
        for (int i = 0; i < row.length; i++) {
          row[i] = rs.getObject(i + 1);
        }
        rows.add(row);
      }
      return rows;
    }
  }

  private static String quote(Object name) {
    return '"' + name.toString().replace("\"", "\"\"") + '"';
  }

  private static JsonNode readJson(String json) {
    try {
      return M.readTree(json);
    } catch (Exception e) {
      return null;
    }
  }

  private static String write(JsonNode json) throws SQLException {
    try {
      return M.writeValueAsString(json);
    } catch (JsonProcessingException e) {
      throw new SQLException(e);
    }
  }

  private static String dbVersion() {
    return System.getProperty("standin.db.version", "23.7");
  }

  private static SQLException ora(int code, String message) {
    return new SQLException(String.format("ORA-%05d: %s", code, message), null, code);
  }

  private static <T> T proxy(Class<T> type, InvocationHandler handler) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
  }

  private static Object call(Object target, Method m, Object[] a) throws Throwable {
    try {
      return m.invoke(target, a);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }
}
