package oracle.pgx.graphviz.driver.expandGraph;

import java.util.List;

/** Conditions joined by one operator, AND or OR. */
public class ExpandConditions {
    public List<ExpandCondition> conditions;
    public String operator;
}
