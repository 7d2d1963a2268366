package oracle.pgx.config.mllib;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgx.config.internal.EmbeddingConfigDeserializer;
import oracle.pgx.config.internal.GraphWiseBaseConvLayerConfigDeserializer;
import oracle.pgx.config.internal.categorymapping.CategoryMappingConfig;
import oracle.pgx.config.mllib.inputconfig.InputPropertyConfig;

/**
 * Configuration of an unsupervised GraphWise model. This configuration exists outside the
 * model artifact and encodes user (client) specific information on how the {@link
 * UnsupervisedGraphWiseModel} model was trained.
 */
public class UnsupervisedGraphWiseModelConfig extends GraphWiseModelConfig {

    /**
     * Possible loss functions of an unsupervised GraphWise model.
     */
    public enum LossFunction {
        /** Sigmoid cross entropy loss function */
        SIGMOID_CROSS_ENTROPY
    };

    /**
     * The default loss function, embedded into the default model configuration.
     * Set to {@link LossFunction#SIGMOID_CROSS_ENTROPY}.
     */
    public static final LossFunction DEFAULT_LOSS_FUNCTION = LossFunction.SIGMOID_CROSS_ENTROPY;

    /** Default config for training dgi layer, embedded into the default model configuration. */
    public static final GraphWiseDgiLayerConfig DEFAULT_DGI_LAYER_CONFIG = new GraphWiseDgiLayerConfig();

    /** loss function used for training */
    private LossFunction lossFunction = DEFAULT_LOSS_FUNCTION;

    /**
     * Deprecated variable indicating the configuration for training the embedding layer. We now
     * use embeddingConfig to record configuration information for this purpose.
     */
    private GraphWiseDgiLayerConfig dgiLayerConfig = DEFAULT_DGI_LAYER_CONFIG;

    /** Embedding Configuration for graphwise model. Can represents dgi layer config or model config */
    @JsonDeserialize(using = EmbeddingConfigDeserializer.class)
    private GraphWiseEmbeddingConfig embeddingConfig = DEFAULT_DGI_LAYER_CONFIG;

    /**
     * Creates a serialized in-memory Model config object with default config values.
     * Concrete values will be loaded via Jackson json library using reflection API.
     *
     * We must always ensure we have a default constructor as Jackson needs one.
     */
    public UnsupervisedGraphWiseModelConfig() {
    }

    /**
     * Creates a serialized in-memory Model config object with config values.
     *
     * @param batchSize the batch size to use
     * @param numEpochs the number of epochs to use
     * @param learningRate the learning rate to use
     * @param weightDecay the weight decay to use
     * @param embeddingDim the embedding dim to use
     * @param seed the seed to use
     * @param convLayerConfigs the convolutional layers to use
     * @param standardize whether the input values should be standardized
     * @param normalize whether the input values should be normalized
     * @param shuffle whether the data set should be shuffled
     * @param vertexInputPropertyNames the vertex features to use
     * @param edgeInputPropertyNames the edge features to use
     * @param vertexInputPropertyConfigs the vertex features and their configuration
     * @param edgeInputPropertyConfigs the edge features and their configuration
     * @param categoryMappingConfig the category mapping configuration
     * @param targetVertexLabels the target vertex label sets
     * @param fitted the fitted flag of the model
     * @param trainingLoss the training loss of the model
     * @param inputFeatureDim the input feature dimension of the data set
     * @param inputEdgeFeatureDim the input edge feature dimension
     * @param lossFunction the loss function
     * @param dgiLayerConfig the dgi layer configuration
     * @param embeddingConfig Embedding layer configuration. trained entity embeddings will be
     *                        trained using this
     * @param backend the backend to run the computation on
     * @param variant the model variant
     * @param enableAccelerator whether the accelerator is enabled
     * @param validationConfig the validation configuration
     */
    @JsonCreator
    public UnsupervisedGraphWiseModelConfig(
        @JsonProperty(required = true, value = "batchSize") int batchSize, // NOSONAR
        @JsonProperty(required = true, value = "numEpochs") int numEpochs,
        @JsonProperty(required = true, value = "learningRate") double learningRate,
        @JsonProperty(required = false, value = "weightDecay") double weightDecay,
        @JsonProperty(required = true, value = "embeddingDim") int embeddingDim,
        @JsonProperty(required = true, value = "seed") Integer seed,
        @JsonDeserialize(contentUsing = GraphWiseBaseConvLayerConfigDeserializer.class)
        @JsonProperty(required = true, value = "convLayerConfigs") GraphWiseBaseConvLayerConfig[] convLayerConfigs,
        @JsonProperty(required = true, value = "standardize") boolean standardize,
        @JsonProperty(required = false, value = "normalize") boolean normalize,
        @JsonProperty(required = true, value = "shuffle") boolean shuffle,
        @JsonProperty(required = true, value = "vertexInputPropertyNames") List<String> vertexInputPropertyNames,
        @JsonProperty(required = false, value = "edgeInputPropertyNames") List<String> edgeInputPropertyNames,
        @JsonProperty(required = false, value = "vertexInputPropertyConfigs")
        Map<String, InputPropertyConfig> vertexInputPropertyConfigs,
        @JsonProperty(required = false, value = "edgeInputPropertyConfigs")
        Map<String, InputPropertyConfig> edgeInputPropertyConfigs,
        @JsonProperty(required = false, value = "categoryMappingConfig")
        CategoryMappingConfig categoryMappingConfig,
        @JsonProperty(required = false, value = "targetVertexLabelSets") List<Set<String>> targetVertexLabels,
        @JsonProperty(required = true, value = "fitted") boolean fitted,
        @JsonProperty(required = true, value = "trainingLoss") double trainingLoss,
        @JsonProperty(required = true, value = "inputFeatureDim") int inputFeatureDim,
        @JsonProperty(required = false, value = "inputEdgeFeatureDim") int inputEdgeFeatureDim,
        @JsonProperty(required = true, value = "lossFunction") LossFunction lossFunction,
        @JsonProperty(required = false, value = "dgiLayerConfig") GraphWiseDgiLayerConfig dgiLayerConfig,
        @JsonProperty(required = false, value = "embeddingConfig") GraphWiseEmbeddingConfig embeddingConfig,
        @JsonProperty(required = true, value = "backend") Backend backend,
        @JsonProperty(required = false, value = "variant") GraphConvModelVariant variant,
        @JsonProperty(required = false, value = "enableAccelerator") boolean enableAccelerator,
        @JsonProperty(required = false, value = "validationConfig") GraphWiseValidationConfig validationConfig
    ) {
        // The superclass takes targetVertexLabels after inputEdgeFeatureDim, not in this
        // constructor's parameter order; keep the arguments aligned with the superclass signature.
        super(batchSize, numEpochs, learningRate, weightDecay, embeddingDim, seed, convLayerConfigs,
            standardize, normalize, shuffle, vertexInputPropertyNames, edgeInputPropertyNames,
            vertexInputPropertyConfigs, edgeInputPropertyConfigs, categoryMappingConfig, fitted,
            trainingLoss, inputFeatureDim, inputEdgeFeatureDim, targetVertexLabels, backend,
            variant, enableAccelerator, validationConfig);
        // These assignments run after the field initializers, so a missing optional dgiLayerConfig
        // or embeddingConfig replaces the shared default with null.
        this.lossFunction = lossFunction;
        this.dgiLayerConfig = dgiLayerConfig;
        this.embeddingConfig = embeddingConfig;

        // At least one of the two embedding configurations must be present; either one alone is
        // accepted.
        if (embeddingConfig == null && dgiLayerConfig == null) {
            throw new IllegalStateException("Invalid Model Config");
        }
    }

    /**
     * Creates a serialized in-memory Model config object with config values of another model config object.
     *
     * @param src source model config from which to copy the values
     */
    public UnsupervisedGraphWiseModelConfig(UnsupervisedGraphWiseModelConfig src) {
        // The setters are final, so calling them here cannot reach a subclass override. Only
        // references are copied, and unlike the JSON constructor, the both-null check is not
        // repeated.
        super(src);
        setLossFunction(src.getLossFunction());
        setDgiLayerConfig(src.getDgiLayerConfig());
        setEmbeddingConfig(src.getEmbeddingConfig());
    }

    /**
     * Creates a serialized in-memory Model config object with config values of another model config object.
     *
     * @param src source model config from which to copy the values
     * @param categoryMapping category mapping
     */
    public UnsupervisedGraphWiseModelConfig(UnsupervisedGraphWiseModelConfig src,
                                            CategoryMappingConfig categoryMapping) {
        // The copy must come first; setting the mapping afterwards replaces the one copied from
        // src.
        this(src);
        setCategoryMappingConfig(categoryMapping);
    }

    /**
     * Get the dgiLayerConfig.
     *
     * @return the dgiLayerConfig
     * @deprecated use {@link #getEmbeddingConfig() embeddingConfig} instead.
     */
    @Deprecated
    public GraphWiseDgiLayerConfig getDgiLayerConfig() {
        // The return value can be null when only embeddingConfig was given; the two fields are
        // never synchronized.
        return dgiLayerConfig;
    }

    /**
     * Set the dgiLayerConfig.
     *
     * @param dgiLayerConfig the dgiLayerConfig to use
     *
     * @deprecated use {@link #setEmbeddingConfig(GraphWiseEmbeddingConfig) embeddingConfig} instead.
     */
    @Deprecated
    public final void setDgiLayerConfig(GraphWiseDgiLayerConfig dgiLayerConfig) {
        // Neither this nor setEmbeddingConfig updates the other field or enforces that at least
        // one of them stays non-null.
        this.dgiLayerConfig = dgiLayerConfig;
    }

    /**
     * Get the embeddingConfig.
     *
     * @return the embeddingConfig
     */
    public GraphWiseEmbeddingConfig getEmbeddingConfig() {
        // With the no-argument constructor, this and getDgiLayerConfig return the same shared
        // DEFAULT_DGI_LAYER_CONFIG instance.
        return embeddingConfig;
    }

    /**
     * Set the embeddingConfig.
     *
     * @param embeddingConfig the embeddingConfig to use
     */
    public final void setEmbeddingConfig(GraphWiseEmbeddingConfig embeddingConfig) {
        this.embeddingConfig = embeddingConfig;
    }

    /**
     * Get the loss function.
     *
     * @return the loss function used to compute loss
     */
    public LossFunction getLossFunction() {
        return lossFunction;
    }

    /**
     * Set the loss function.
     *
     * @param lossFunction the loss function to use
     */
    public final void setLossFunction(LossFunction lossFunction) {
        this.lossFunction = lossFunction;
    }

    @Override
    public boolean isRegression() {
        // Unsupervised models are never regression models.
        return false;
    }
}
