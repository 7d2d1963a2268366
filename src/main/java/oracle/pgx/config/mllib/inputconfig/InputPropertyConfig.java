package oracle.pgx.config.mllib.inputconfig;

import oracle.pgx.config.internal.OpaqueConfig;

/**
 * How one input property feeds the model, kept as the JSON gives it.
 */
public class InputPropertyConfig extends OpaqueConfig {
}
