/*
 * Holds the hyperparameters, input property setup and training results common to GraphWise models.
 * Jackson reads and writes the fields directly, private ones included, and ignores getters, so the
 * abstract isRegression adds no key to the JSON. Subclasses fill the fields through the all-values
 * constructor or by copying another config, and setCategoryMappingConfig is the only method here
 * that changes a field after construction.
 */
package oracle.pgx.config.mllib;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgx.config.internal.categorymapping.CategoryMappingConfig;
import oracle.pgx.config.mllib.inputconfig.InputPropertyConfig;

/**
 * Settings and training state shared by the GraphWise model configs. Written to JSON field by
 * field; subclasses read it back through their JSON creator.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE)
public abstract class GraphWiseModelConfig {
    /**
     * Batch size, epoch count, learning rate, weight decay and embedding size are stored exactly
     * as passed; this class sets no range on them.
     */
    private int batchSize;
    private int numEpochs;
    private double learningRate;
    private double weightDecay;
    private int embeddingDim;
    /**
     * Boxed so a seed can be absent (null), whereas the int and double fields always hold a
     * number.
     */
    private Integer seed;
    private GraphWiseBaseConvLayerConfig[] convLayerConfigs;
    private boolean standardize;
    private boolean normalize;
    private boolean shuffle;
    private List<String> vertexInputPropertyNames;
    private List<String> edgeInputPropertyNames;
    private Map<String, InputPropertyConfig> vertexInputPropertyConfigs;
    private Map<String, InputPropertyConfig> edgeInputPropertyConfigs;
    private CategoryMappingConfig categoryMappingConfig;
    private boolean fitted;
    private double trainingLoss;
    private int inputFeatureDim;
    private int inputEdgeFeatureDim;
    /**
     * The field is written and read under the JSON key targetVertexLabelSets rather than its own
     * name.
     */
    @JsonProperty("targetVertexLabelSets")
    private List<Set<String>> targetVertexLabels;
    private Backend backend;
    private GraphConvModelVariant variant;
    private boolean enableAccelerator;
    private GraphWiseValidationConfig validationConfig;

    /**
     * Leaves every field at its Java default: 0, 0.0, false or null.
     */
    protected GraphWiseModelConfig() {
    }

    /**
     * Stores each argument as given, with no checks or copies; the arrays, lists and maps stay
     * shared with the caller.
     */
    protected GraphWiseModelConfig(int batchSize, int numEpochs, double learningRate, double weightDecay,
            int embeddingDim, Integer seed, GraphWiseBaseConvLayerConfig[] convLayerConfigs, boolean standardize,
            boolean normalize, boolean shuffle, List<String> vertexInputPropertyNames,
            List<String> edgeInputPropertyNames, Map<String, InputPropertyConfig> vertexInputPropertyConfigs,
            Map<String, InputPropertyConfig> edgeInputPropertyConfigs, CategoryMappingConfig categoryMappingConfig,
            boolean fitted, double trainingLoss, int inputFeatureDim, int inputEdgeFeatureDim,
            List<Set<String>> targetVertexLabels, Backend backend, GraphConvModelVariant variant,
            boolean enableAccelerator, GraphWiseValidationConfig validationConfig) {
        this.batchSize = batchSize;
        this.numEpochs = numEpochs;
        this.learningRate = learningRate;
        this.weightDecay = weightDecay;
        this.embeddingDim = embeddingDim;
        this.seed = seed;
        this.convLayerConfigs = convLayerConfigs;
        this.standardize = standardize;
        this.normalize = normalize;
        this.shuffle = shuffle;
        this.vertexInputPropertyNames = vertexInputPropertyNames;
        this.edgeInputPropertyNames = edgeInputPropertyNames;
        this.vertexInputPropertyConfigs = vertexInputPropertyConfigs;
        this.edgeInputPropertyConfigs = edgeInputPropertyConfigs;
        this.categoryMappingConfig = categoryMappingConfig;
        this.fitted = fitted;
        this.trainingLoss = trainingLoss;
        this.inputFeatureDim = inputFeatureDim;
        this.inputEdgeFeatureDim = inputEdgeFeatureDim;
        this.targetVertexLabels = targetVertexLabels;
        this.backend = backend;
        this.variant = variant;
        this.enableAccelerator = enableAccelerator;
        this.validationConfig = validationConfig;
    }

    /**
     * Copies the values of src; nested configs are shared, not copied.
     */
    protected GraphWiseModelConfig(GraphWiseModelConfig src) {
        // Because all values pass through the all-values constructor by reference, changing src's
        // layer array or a property list afterwards also changes this config.
        this(src.batchSize, src.numEpochs, src.learningRate, src.weightDecay, src.embeddingDim, src.seed,
                src.convLayerConfigs, src.standardize, src.normalize, src.shuffle, src.vertexInputPropertyNames,
                src.edgeInputPropertyNames, src.vertexInputPropertyConfigs, src.edgeInputPropertyConfigs,
                src.categoryMappingConfig, src.fitted, src.trainingLoss, src.inputFeatureDim, src.inputEdgeFeatureDim,
                src.targetVertexLabels, src.backend, src.variant, src.enableAccelerator, src.validationConfig);
    }

    /**
     * Final, so subclasses cannot change how the mapping is replaced; the new config is stored as
     * given, and null is accepted.
     */
    public final void setCategoryMappingConfig(CategoryMappingConfig categoryMappingConfig) {
        this.categoryMappingConfig = categoryMappingConfig;
    }

    /**
     * @return whether the model predicts numbers rather than classes or embeddings
     */
    public abstract boolean isRegression();
}
