// The graph server and cloud database clients: run from the repository root while both stand-in servers run with the user scott:tiger
// (see README), their URLs as arguments: bin/pgx --no_connect examples/clients.jsh GRAPH_SERVER_URL CLOUD_URL
import oracle.pg.rdbms.*

ServerInstance server = GraphServer.getInstance(args.get(0), "scott", "tiger".toCharArray());
System.out.println("graph server " + server.getBaseUrl() + ": " + server.getVersion().getDisplayFields());

AdbGraphClient client = new AdbGraphClient(AdbGraphClientConfiguration.builder().endpoint(args.get(1))
    .tenancyOcid("ocid1.tenancy.example").database("sales").databaseOcid("ocid1.database.example")
    .username("scott").password("tiger").build());
void show(String what, Job job) throws Exception {
    try {
        job.get();
    } finally {
        System.out.println(what + ": job " + job.getId() + " " + job.getType() + " " + job.getStatus() + " by "
            + job.getCreatedBy() + ", log " + job.getLogEntries().stream().map(Job.LogEntry::getMessage).collect(Collectors.toList()));
    }
}
System.out.println("environment " + client.getEnvironmentStatus() + ", " + client.getAvailableMemory() + " GB available");
show("start", client.startEnvironment(8));
System.out.println("environment " + client.getEnvironmentStatus() + ", using " + client.getCurrentMemory()
    + " GB, engine " + client.getPgxInstance().getVersion().getReleaseVersion());
show("stop", client.stopEnvironment());
System.out.println("environment " + client.getEnvironmentStatus() + ", " + client.getAvailableMemory() + " GB available");
client.close();
