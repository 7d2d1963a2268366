package oracle.pgx.config;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Format of the data of an entity provider, with the config class of such providers.
 */
@Getter
@AllArgsConstructor
public enum ProviderFormat {
    PGB(FileEntityProviderConfig.class),
    CSV(FileEntityProviderConfig.class),
    RDBMS(RdbmsEntityProviderConfig.class),
    ES(EsEntityProviderConfig.class);

    private final Class<? extends EntityProviderConfig> configClass;
}
