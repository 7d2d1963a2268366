package oracle.pgx.config.mllib;

/**
 * Hardware a model computes on.
 */
public enum Backend {
    CPU, GPU
}
