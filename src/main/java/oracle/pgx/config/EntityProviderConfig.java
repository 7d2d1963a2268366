package oracle.pgx.config;

import oracle.pgx.common.types.IdType;

/**
 * A vertex or edge provider of a partitioned graph; its format decides its config class.
 */
public abstract class EntityProviderConfig extends AbstractConfig {

    public String getName() {
        return get("name");
    }

    public ProviderFormat getFormat() {
        return get("format");
    }

    public LoadingConfig getLoading() {
        return get("loading");
    }

    public IdType getKeyType() {
        return get("key_type");
    }
}
