package oracle.pgx.graphviz.driver.expandGraph;

/** A comparison of a property ("id", "label" or a name) of a vertex or edge with a value. */
public class ExpandCondition {
    public String component;
    public String operator;
    public String property;
    public String value;
}
