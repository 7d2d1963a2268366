/*
 * Collects field values for a TwoTablesRdbmsGraphConfig; copyFrom loads every value of an existing
 * config through set, and build runs the inherited build and then validates the result before
 * handing it back.
 */
package oracle.pgx.config;

/**
 * Builds a two-tables database graph config from field values; build() validates it.
 */
public class TwoTablesRdbmsGraphConfigBuilder
        extends ConfigBuilder<TwoTablesRdbmsGraphConfig, TwoTablesRdbmsGraphConfigBuilder> {

    public TwoTablesRdbmsGraphConfigBuilder() {
        super(TwoTablesRdbmsGraphConfig.class);
    }

    public TwoTablesRdbmsGraphConfigBuilder copyFrom(TwoTablesRdbmsGraphConfig config) {
        config.getValues().forEach(this::set);
        return this;
    }

    @Override
    public TwoTablesRdbmsGraphConfig build() {
        TwoTablesRdbmsGraphConfig config = super.build();
        config.validate();
        return config;
    }
}
