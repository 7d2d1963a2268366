package oracle.pgx.graphviz.driver;

import javax.annotation.Nonnull;

/**
 * Simple interface to classify properties for the `driver` module.
 */
public interface Property {
    /**
     * Returns the property name.
     */
    @Nonnull
    String getName();

    /**
     * Returns true if a property can be retrieved by a select query.
     */
    boolean isSelectable();
}
