package oracle.pgx.config.mllib;

import oracle.pgx.config.internal.OpaqueConfig;

/**
 * When and how a model is validated while training, kept as the JSON gives it.
 */
public class GraphWiseValidationConfig extends OpaqueConfig {
}
