package oracle.pgx.config.mllib;

import oracle.pgx.config.internal.OpaqueConfig;

/**
 * Settings of one graph convolution layer, kept as the JSON gives them.
 */
public class GraphWiseBaseConvLayerConfig extends OpaqueConfig {
}
