package oracle.pgx.common.types;

/**
 * name() and valueOf() use these exact mixed-case spellings, so renaming a constant changes its
 * string form. Reordering the constants changes their ordinal() values.
 */
public enum OperationType {

  /** Bind reachable vertices via a filter stage */
  RootVertexMatch,

  /** Bind reachable vertices via a filter stage */
  ConstantVertexMatch,

  /** Evaluate a Query within a Query */
  Subquery,

  /** Bind reachable vertices via a filter stage */
  SubqueryRootVertexMatch,

  /** Bind any neighbor vertex via a filter or merge stage */
  NeighborMatch,

  /** Bind any reachable vertex via Bellman-Ford */
  Reachability,

  /** Bind any common neighbor */
  CommonNeighborMatch,

  /** Bind any neighboring edge via a filter or merge stage */
  EdgeMatch,

  /** Evaluate a filter on aggregated results */
  Having,

  /** Evaluate a group by stage */
  GroupBy,

  /** Match a set of variables in an optional stage */
  OptionalMatch,

  /** Match a set of child-variables in an optional stage */
  OptionalMatchChild,

  /** Evaluate an order by stage */
  OrderBy,

  /** Evaluate an order by stage prior to a limit/offset stage. */
  OrderByLimitOffset,

  /** Evaluate a limit/offset */
  LimitOffset,

  /** Evaluate a CROSS/OUTER LATERAL subquery */
  CorrelatedLateralSubquery,

  /** Cartesian product of edges/vertices or results of given operations */
  CartesianProduct,

  /** Perform 'Update' query */
  Update,

  /** Perform 'Delete' query */
  Delete,

  /** Perform 'Insert' query */
  Insert,

  /** Select output properties */
  Projection,

  /** Evaluate a filter */
  Where
}
