package oracle.pgx.graphviz.driver.expandGraph;

/**
 * A smart expansion, read from JSON: how many hops, and the conditions on the elements along the
 * way and on the destination.
 */
public class ExpandTemplate {
    public Integer numberOfHops;
    public ExpandConditions navigation;
    public ExpandConditions destination;
}
