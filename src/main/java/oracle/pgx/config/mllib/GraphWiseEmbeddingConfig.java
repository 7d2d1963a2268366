package oracle.pgx.config.mllib;

import oracle.pgx.config.internal.OpaqueConfig;

/**
 * Settings of the layer that trains the embeddings, kept as the JSON gives them.
 */
public abstract class GraphWiseEmbeddingConfig extends OpaqueConfig {
}
