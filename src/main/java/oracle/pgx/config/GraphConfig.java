package oracle.pgx.config;

import java.util.List;
import java.util.Objects;

/**
 * Config of a graph to load; the subclasses say from where. Two configs are equal if they are of
 * the same class and give the graph the same name, properties and loading options.
 */
public abstract class GraphConfig extends AbstractConfig {

    public abstract String getName();

    public List<GraphPropertyConfig> getVertexProps() {
        return get("vertex_props");
    }

    public List<GraphPropertyConfig> getEdgeProps() {
        return get("edge_props");
    }

    public LoadingConfig getLoading() {
        return get("loading");
    }

    public boolean skipVertexLoading() {
        return getLoading().isSkipVertexLoading();
    }

    public boolean skipEdgeLoading() {
        return getLoading().isSkipEdgeLoading();
    }

    /**
     * Checks that the config is consistent; nothing to check at this level.
     */
    protected void validate() {
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        GraphConfig that = (GraphConfig) o;
        return Objects.equals(getName(), that.getName()) && Objects.equals(getVertexProps(), that.getVertexProps())
                && Objects.equals(getEdgeProps(), that.getEdgeProps()) && getLoading().equals(that.getLoading());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getName(), getVertexProps(), getEdgeProps(), getLoading());
    }
}
