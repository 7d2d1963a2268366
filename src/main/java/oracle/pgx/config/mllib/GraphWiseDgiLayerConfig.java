package oracle.pgx.config.mllib;

/**
 * Settings of a Deep Graph Infomax layer that trains the embeddings.
 */
public class GraphWiseDgiLayerConfig extends GraphWiseEmbeddingConfig {
}
