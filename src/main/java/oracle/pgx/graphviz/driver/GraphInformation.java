package oracle.pgx.graphviz.driver;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Close, but not identical to a graph schema.
 *
 * Since guaranteeing consistency of schemas within a graph is not feasible for
 * all graph engines, a specific class was made to describe a graph for the
 * Graphviz purpose. It allows to distinguish identically-named properties and
 * labels across the same type, and proposes methods to help the client browse
 * the labels and the properties that can be used.
 */
public interface GraphInformation {
    /**
     * Null when the engine has no schema concept or the graph was named without one.
     */
    @Nullable
    String getSchema();

    String getGraphName();

    boolean hasVertexLabels();

    boolean hasEdgeLabels();

    /**
     * The vertex properties
     */
    @Nonnull
    Set<Property> getVertexProperties();

    /**
     * The edge properties
     */
    @Nonnull
    Set<Property> getEdgeProperties();

    /**
     * The edge labels
     */
    @Nonnull
    Set<String> getEdgeLabels();

    /**
     * The vertex labels related to the vertex properties.
     */
    @Nonnull
    Set<String> getVertexLabels();

    /**
     * Defaults differ on purpose: a vertex may carry several labels, while an edge carries at most
     * one unless the driver overrides this.
     */
    default boolean supportsMultipleVertexLabels() {
        return true;
    }

    default boolean supportsMultipleEdgeLabels() {
        return false;
    }

    /**
     * Default is a no-op, so drivers that do not track properties silently ignore additions.
     */
    default void addEdgeProperties(@Nonnull String name) {

    }

    default void addVertexProperties(@Nonnull String name) {

    }
}
