/*
 * Checks that UnsupervisedGraphWiseModelConfig round-trips through Jackson. DOC is read into a
 * config and serialises back to the same tree, and so do its copy and a copy with a category
 * mapping added. Deserialisation must fail unless either an embedding config or a DGI layer config
 * is present.
 */
package oracle.pgx.config.mllib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import oracle.pgx.config.internal.categorymapping.CategoryMappingConfig;

import org.junit.jupiter.api.Test;

class UnsupervisedGraphWiseModelConfigTest {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * A complete serialised config. Since the round trip compares trees, every field here must be
   * written back with exactly this value.
   */
  private static final String DOC = "{\"batchSize\":64,\"numEpochs\":3,\"learningRate\":0.01,\"weightDecay\":0.0,"
      + "\"embeddingDim\":16,\"seed\":7,\"convLayerConfigs\":[{\"numSampledNeighbors\":10,\"activationFunction\":"
      + "\"RELU\"}],\"standardize\":true,\"normalize\":false,\"shuffle\":true,\"vertexInputPropertyNames\":[\"age\"],"
      + "\"edgeInputPropertyNames\":[],\"vertexInputPropertyConfigs\":{\"age\":{\"categorical\":false}},"
      + "\"edgeInputPropertyConfigs\":null,\"categoryMappingConfig\":null,\"targetVertexLabelSets\":[[\"Person\"]],"
      + "\"fitted\":true,\"trainingLoss\":0.25,\"inputFeatureDim\":1,\"inputEdgeFeatureDim\":0,"
      + "\"lossFunction\":\"SIGMOID_CROSS_ENTROPY\",\"dgiLayerConfig\":null,\"embeddingConfig\":{\"readout\":\"MEAN\"},"
      + "\"backend\":\"CPU\",\"variant\":\"SAGE\",\"enableAccelerator\":false,\"validationConfig\":{\"every\":5}}";

  /**
   * Converts straight to a tree, so comparisons ignore the order of object keys.
   */
  private static JsonNode json(Object config) {
    return MAPPER.valueToTree(config);
  }

  @Test
  void readsWritesBackAndCopies() throws Exception {
    JsonNode doc = MAPPER.readTree(DOC);
    UnsupervisedGraphWiseModelConfig config = MAPPER.readValue(DOC, UnsupervisedGraphWiseModelConfig.class);
    assertEquals(doc, json(config));
    assertEquals(doc, json(new UnsupervisedGraphWiseModelConfig(config)));

    CategoryMappingConfig mapping = MAPPER.readValue("{\"gender\":{\"f\":0,\"m\":1}}", CategoryMappingConfig.class);
    // deepCopy leaves doc unchanged for the comparisons that follow.
    ObjectNode expected = doc.deepCopy();
    expected.set("categoryMappingConfig", MAPPER.readTree("{\"gender\":{\"f\":0,\"m\":1}}"));
    // The two-argument copy replaces only categoryMappingConfig; the next check shows the source
    // config still has a null mapping.
    assertEquals(expected, json(new UnsupervisedGraphWiseModelConfig(config, mapping)));
    assertEquals(doc, json(config));
  }

  @Test
  void needsAnEmbeddingOrDgiLayerConfig() throws Exception {
    ObjectNode doc = (ObjectNode) MAPPER.readTree(DOC);
    // With embeddingConfig removed, a DGI layer config alone is accepted; removing both makes
    // deserialisation fail.
    doc.remove("embeddingConfig");
    doc.set("dgiLayerConfig", MAPPER.createObjectNode());
    assertNotNull(MAPPER.treeToValue(doc, UnsupervisedGraphWiseModelConfig.class).getDgiLayerConfig());

    doc.remove("dgiLayerConfig");
    JsonMappingException e = assertThrows(JsonMappingException.class,
        () -> MAPPER.treeToValue(doc, UnsupervisedGraphWiseModelConfig.class));
    assertTrue(e.getMessage().contains("Invalid Model Config"));
  }
}
