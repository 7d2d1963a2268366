package oracle.pgx.config.mllib;

/**
 * Kind of graph convolution a GraphWise model uses.
 */
public enum GraphConvModelVariant {
    /** Sampled neighbourhoods, aggregated per layer. */
    SAGE,
    /** Neighbourhoods weighted by attention. */
    ATTENTION
}
