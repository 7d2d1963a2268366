/*
 * Binds one JSON value as a GraphWiseBaseConvLayerConfig through the deserialization context; that
 * class declares no properties, so each key goes to the any-setter inherited from OpaqueConfig.
 */
package oracle.pgx.config.internal;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import oracle.pgx.config.mllib.GraphWiseBaseConvLayerConfig;

/**
 * Reads one element of a model's convolution layer list.
 */
public class GraphWiseBaseConvLayerConfigDeserializer extends JsonDeserializer<GraphWiseBaseConvLayerConfig> {
    @Override
    public GraphWiseBaseConvLayerConfig deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        return ctxt.readValue(p, GraphWiseBaseConvLayerConfig.class);
    }
}
