/*
 * Builds PGQL prepared statements that expand a graph visualization from selected vertices. A
 * plain expansion returns up to 100 distinct edge ids, while a smart expansion collects edge ids
 * along all shortest paths, filtered by navigation and destination conditions. Each condition
 * becomes a "?" placeholder, and a Parameter holding its value and 1-based position is recorded
 * alongside it. setExpandTemplate adds navigation conditions, then the vertex-id array, then
 * destination conditions, which is the order their placeholders appear in SMART_EXPAND_QUERY. The
 * build methods then prepare the query and bind every recorded parameter.
 */
package oracle.pgx.graphviz.driver.pgxPreparedStatement;

import static java.lang.String.format;
import static oracle.pgx.graphviz.driver.pgxPreparedStatement.PgxPreparedStatementUtils.formatPropertyName;
import static oracle.pgx.graphviz.driver.pgxPreparedStatement.PgxPreparedStatementUtils.joiningConditions;

import java.util.ArrayList;
import java.util.List;

import oracle.pgql.lang.PgqlException;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxPreparedStatement;
import oracle.pgx.common.types.IdStrategy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.graphviz.driver.exception.VisualizationException;
import oracle.pgx.graphviz.driver.expandGraph.ExpandCondition;
import oracle.pgx.graphviz.driver.expandGraph.ExpandConditions;
import oracle.pgx.graphviz.driver.expandGraph.ExpandTemplate;
import oracle.pgx.graphviz.driver.pgxPreparedStatement.parameters.ArrayParameter;
import oracle.pgx.graphviz.driver.pgxPreparedStatement.parameters.Parameter;

public class PgxPreparedStatementExpandQueryBuilder {

  private PgxGraph graph;
  private List<StringBuilder> navigationsConditions = new ArrayList<>();
  private String navigationsOperator;
  private List<StringBuilder> destinationsConditions = new ArrayList<>();
  private String destinationsOperator;
  private List<Parameter<?>> parameters = new ArrayList<>();
  /**
   * Next free placeholder position; it starts at 1 and each added parameter takes it before it is
   * incremented.
   */
  private int lastPosition = 1;
  /**
   * Path quantifier for smart expansion; "*" is unbounded, and a template hop count of 3 turns it
   * into "{,3}".
   */
  private String hops = "*";
  private String query;

  public static final String VERTEX = "v";
  public static final String SOURCE_VERTEX = "s";
  public static final String EDGE = "e";
  public static final String DESTINATION = "d";
  public static final String NAVIGATION = "n";
  public static final String EDGES_LIMIT = "100";

  /**
   * The %s receives the match clause from getExpandMatchClause, leaving one placeholder, the array
   * of source vertex ids.
   */
  private static final String EXPAND_QUERY = "SELECT DISTINCT id(e) FROM MATCH %s WHERE id(s) IN ? LIMIT " + EDGES_LIMIT;
  private static final String SMART_EXPAND_QUERY =
              "SELECT ARRAY_AGG(DISTINCT id(ne)) AS edges"
            + " FROM \"%s\" "
            + " MATCH ALL SHORTEST((s) (-[ne]-(nv) %s)%s (dv)), "
            + "()-[de]-(dv)"
            + " WHERE (id(s) IN ? ) %s";

  public PgxPreparedStatementExpandQueryBuilder(PgxGraph pgxGraph) {
    this.graph = pgxGraph;
  }

  public void addVertices(String[] selectedVertices) {
    // The ids are converted to the graph's vertex id type and bound as a single array for "id(s)
    // IN ?".
    parameters.add(new ArrayParameter(lastPosition, PgxPreparedStatementUtils.getListIds(selectedVertices, graph.getVertexIdType())));
    lastPosition++;
  }

  public void setExpandTemplate(String[] selectedVertices, ExpandTemplate expandTemplate) throws VisualizationException {

    IdType vertexIdType = graph.getVertexIdType();
    // With partitioned ids, edge ids are compared as strings; otherwise the edge id type comes
    // from the graph metadata.
    IdType edgeIDType = graph.getEdgeIdStrategy().equals(IdStrategy.PARTITIONED_IDS) ? IdType.STRING : graph.getMetaData().getEdgeIdType();

    if (expandTemplate.numberOfHops != null) {
      hops = format("{,%d}", expandTemplate.numberOfHops);
    }

    setSmartExpandPgqlWhereClause(NAVIGATION, expandTemplate.navigation, vertexIdType, edgeIDType, navigationsConditions);

    navigationsOperator = expandTemplate.navigation.operator;

    addVertices(selectedVertices);

    setSmartExpandPgqlWhereClause(DESTINATION, expandTemplate.destination, vertexIdType, edgeIDType, destinationsConditions);

    destinationsOperator = expandTemplate.destination.operator;
  }

  private void setSmartExpandPgqlWhereClause(String prefix, ExpandConditions expandConditions, IdType vertexIdType, IdType edgeIDType, List<StringBuilder> queryConditions) throws VisualizationException {

    for (ExpandCondition condition : expandConditions.conditions) {

      StringBuilder resultingString = new StringBuilder();
      boolean isVertexComponent = condition.component.equals("vertex");
      // The prefix plus "v" or "e" yields nv, ne, dv or de, the variables used in
      // SMART_EXPAND_QUERY.
      String name = prefix + (isVertexComponent ? "v" : "e");
      String conditionOperator = ConditionOperator.validateOperator(condition.operator);
      boolean isNotEqualsOperator = conditionOperator.equals("!=");
      // "<>" replaces "!=" for the id and label cases only; the property case below appends
      // conditionOperator as validated.
      String operator = isNotEqualsOperator ? "<>" : conditionOperator;

      if (condition.property.equals("id")) {
        IdType type = isVertexComponent ? vertexIdType : edgeIDType;
        resultingString.append(format("id( %s ) %s ?", name, operator));
        parameters.add(Parameter.createParameter(condition.value, type, lastPosition));
      } else if (condition.property.equals("label")) {
        // A "!=" label condition becomes "not has_label(dv, ?)", for example, with the label bound
        // as a string.
        resultingString.append(isNotEqualsOperator ? "not " : "");
        resultingString.append("has_label(").append(name).append(", ?)");
        parameters.add(Parameter.createParameter(condition.value, PropertyType.STRING, lastPosition));
      } else {
        // The value is parsed with the type of the property in the graph.
        PropertyType type = getPropertyType(condition);
        resultingString.append(name);
        resultingString.append(".");
        resultingString.append('"').append(formatPropertyName(condition.property)).append('"').append(" ");
        resultingString.append(conditionOperator);
        resultingString.append(" ?");
        parameters.add(Parameter.createParameter(condition.value, type, lastPosition));
      }
      queryConditions.add(resultingString);
      // Each branch adds exactly one parameter, so one increment keeps positions aligned with
      // placeholders.
      lastPosition++;
    }
  }

  public PgxPreparedStatement buildForExpand(int hops) throws PgqlException {
    query = String.format(EXPAND_QUERY, PgxPreparedStatementUtils.getExpandMatchClause(hops, SOURCE_VERTEX, EDGE));
    return getPgxPreparedStatement();
  }

  public PgxPreparedStatement buildForSmartExpand() throws PgqlException {
    String graphName = graph.getName();
    String navigation = joiningConditions(navigationsConditions, navigationsOperator);
    // Navigation conditions sit inside the path pattern as its WHERE clause, and are dropped when
    // none exist.
    navigation = navigation.length() > 0 ? format("WHERE %s", navigation) : "";
    String destination = joiningConditions(destinationsConditions, destinationsOperator);
    // Destination conditions are ANDed after the source-id test, so they follow its placeholder.
    destination = destination.length() > 0 ? format("AND (%s)", destination) : "";

    query = String.format(SMART_EXPAND_QUERY, graphName, navigation, hops, destination);

    return getPgxPreparedStatement();
  }

  /**
   * Parameters are bound in list order, each at the position recorded when its condition was
   * added.
   */
  private PgxPreparedStatement getPgxPreparedStatement() throws PgqlException {
    PgxPreparedStatement pgxPreparedStatement = graph.preparePgql(query);
    for (Parameter<?> parameter : parameters) {
      parameter.bindValue(pgxPreparedStatement);
    }
    return pgxPreparedStatement;
  }

  /**
   * A component other than "vertex" is looked up among the edge properties.
   */
  private PropertyType getPropertyType(ExpandCondition condition) {
    if (condition.component.equals("vertex")) {
      return graph.getVertexProperty(condition.property).getType();
    } else {
      return graph.getEdgeProperty(condition.property).getType();
    }
  }

}
