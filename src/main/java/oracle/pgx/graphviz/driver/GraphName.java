package oracle.pgx.graphviz.driver;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Serializable graph name made of an optional schema and a graph name.
 */
public class GraphName {

    /**
     * Both fields are final, so equals and hashCode stay stable while an instance is a map key or
     * set element.
     */
    private final String schema;
    private final String graphName;

    /**
     * This constructor should only be used when a schema is not needed. When
     * using this constructor, this object will have the same function as a
     * simple string.
     *
     * @param name
     *            the graph name
     */
    public GraphName(String name) {
        schema = null;
        this.graphName = name;
    }

    /**
     * Jackson uses the annotated parameter names to build instances from JSON.
     */
    public GraphName(@JsonProperty("schema") String schema, @JsonProperty("graphName") String graphName) {
        this.schema = schema;
        this.graphName = graphName;
    }

    @Nullable
    public String getSchema() {
        return schema;
    }

    public String getGraphName() {
        return graphName;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GraphName)) {
            return false;
        }
        GraphName other = (GraphName) o;
        // Objects.equals treats two null schemas as equal, so new GraphName("g") equals new
        // GraphName(null, "g").
        return Objects.equals(schema, other.schema) && Objects.equals(this.graphName, other.graphName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schema, graphName);
    }

    @Override
    public String toString() {
        // A missing schema prints as schema='null'.
        return "{ schema='" + getSchema() + "', graphName='" + getGraphName() + "'}";
    }

}
