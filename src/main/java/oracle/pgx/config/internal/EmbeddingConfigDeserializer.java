package oracle.pgx.config.internal;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import oracle.pgx.config.mllib.GraphWiseDgiLayerConfig;
import oracle.pgx.config.mllib.GraphWiseEmbeddingConfig;

/**
 * Reads the declared {@link GraphWiseEmbeddingConfig} as its concrete kind: the DGI layer, the one
 * kind there is.
 */
public class EmbeddingConfigDeserializer extends JsonDeserializer<GraphWiseEmbeddingConfig> {
    @Override
    public GraphWiseEmbeddingConfig deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        return ctxt.readValue(p, GraphWiseDgiLayerConfig.class);
    }
}
