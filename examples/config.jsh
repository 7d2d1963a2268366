// Engine, graph and model configurations: run from the repository root with bin/pgx --no_connect examples/config.jsh
import com.fasterxml.jackson.databind.ObjectMapper
import oracle.pgx.config.mllib.*

PgxConfig engine = PgxConfig.getInstance(new FileInputStream("examples/pgx.json"), "examples");
engine.validate();
System.out.println("engine: runtime " + engine.getRuntimeConfig().getValues() + ", preloads "
    + engine.getPreloadGraphs().get(0).getName() + ", scott may " + engine.getUserPermissionMapping().get("scott").getGraphPermissions());

TwoTablesRdbmsGraphConfig hr = AbstractConfig.fromJson(TwoTablesRdbmsGraphConfig.class, Files.readString(Paths.get("examples/hr.json")));
System.out.println("graph " + hr.getName() + " from " + hr.getJdbcUrl() + ": vertices keyed by " + hr.getNodesKeyColumn()
    + ", edges " + hr.getFromNidColumn() + " -> " + hr.getToNidColumn() + ", vertex properties " + hr.getVertexProps().stream().map(p -> p.getName()).collect(Collectors.toList()));

ObjectMapper mapper = new ObjectMapper();
UnsupervisedGraphWiseModelConfig model = mapper.readValue(new File("examples/graphwise.json"), UnsupervisedGraphWiseModelConfig.class);
System.out.println("model: loss " + model.getLossFunction() + ", embeddings by " + model.getEmbeddingConfig().getClass().getSimpleName()
    + ", regression " + model.isRegression() + "; written back: " + mapper.writeValueAsString(model));

try {
    PgxConfig.configFromJson("{\"authorization\": [{\"pgx_user\": \"scott\", \"pgx_permissions\": [{\"preloaded_graph\": \"sales\", \"grant\": \"read\"}]}]}").validate();
} catch (IllegalArgumentException e) {
    System.out.println("refused: " + e.getMessage());
}
