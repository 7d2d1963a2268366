/*
 * Declares the PGX shell's command-line options with argparse4j and copies the parsed values into
 * the public fields of a new Arguments object. parseArgs registers every option on a parser that
 * the caller builds, then parses into a fresh instance, and argparse4j fills each @Arg field from
 * the value stored under its dest name. The client tuning options take their defaults from the
 * ClientConfig field defaults, so their fields hold configured values even when the user omits
 * them. The Shell constructor reads help, version and script from the result, and
 * Utils.createInstance turns the remaining fields into a client configuration.
 */
package oracle.pgx.jshell;

import static net.sourceforge.argparse4j.impl.Arguments.fileType;
import static net.sourceforge.argparse4j.impl.Arguments.storeTrue;

import java.io.File;

import oracle.pgx.common.util.Versions;
import oracle.pgx.config.ClientConfig;
import net.sourceforge.argparse4j.annotation.Arg;
import net.sourceforge.argparse4j.inf.ArgumentGroup;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;

/**
 * Class to wrap the list of command line arguments for the PGX shell along with default values.
 */
public class Arguments {

    /**
     * The option names for the base URL, trust store and key store come from the ClientConfig
     * keys. The fields bind only while these keys equal the dest literals written on baseUrl,
     * truststore and keystore below.
     */
    public static final String BASE_URL = ClientConfig.Field.BASE_URL.toKey();
    public static final String TRUSTSTORE = ClientConfig.Field.TRUSTSTORE.toKey();
    public static final String KEYSTORE = ClientConfig.Field.KEYSTORE.toKey();
    /**
     * One constant serves as both the option name and the dest, so the two cannot drift apart.
     */
    public static final String NO_BANNER = "no_banner";
    /**
     * The alias under which the authorization token is read from the keystore. It is also quoted
     * in the help text of --keystore_auth_token.
     */
    public static final String AUTH_TOKEN_KEYSTORE_ALIAS = "AuthorizationToken";

    /**
     * Help is a plain storeTrue flag, not argparse4j's built-in help; Shell builds its parser with
     * addHelp(false) and then prints the help and exits itself.
     */
    @Arg
    public boolean help;

    @Arg
    public boolean version;

    /**
     * Boxed Long, so leaving the option out leaves null, which is passed on as is when the session
     * is created.
     */
    @Arg(dest = "idle_timeout")
    public Long idleTimeoutSecs;

    @Arg(dest = "task_timeout")
    public Long taskTimeoutSecs;

    @Arg(dest = "base_url")
    public String baseUrl;

    @Arg(dest = "pgx_conf")
    public File pgxConf;

    /**
     * A primitive int that is always filled: parseArgs gives it the ClientConfig default when the
     * option is absent.
     */
    @Arg(dest = "prefetch_size")
    public int prefetchSize;

    @Arg(dest = "upload_batch_size")
    public int uploadBatchSize;

    @Arg(dest = "remote_future_timeout")
    public int remoteFutureTimoutMillis;

    @Arg(dest = "pending_retry_interval")
    public int pendingRetryIntervalMillis;


    // maps to positional argument 'script'
    @Arg
    public File script;

    /**
     * Takes every positional after the script. For example, "run.jsh a b" gives script run.jsh and
     * scriptArgs a and b.
     */
    @Arg(dest = "script_args")
    public String[] scriptArgs;

    @Arg(dest = "keep_running")
    public boolean keepRunning;

    @Arg(dest = "truststore")
    public String truststore;

    @Arg(dest = "keystore")
    public String keystore;

    @Arg(dest = NO_BANNER)
    public boolean noBanner;

    @Arg(dest = "no_connect")
    public boolean noConnect;

    /**
     * There is no dest because the field name already matches the option name.
     */
    @Arg
    public boolean cctrace;

    @Arg(dest = "max_client_http_connections")
    public int maxConnections;

    /**
     * Holds the enum default as a string. Utils upper-cases it and calls InteractionMode.valueOf,
     * so a value that matches no mode fails there, not during parsing.
     */
    @Arg(dest = "client_server_interaction_mode")
    public String interactionMode;

    @Arg(dest = "secret_store")
    public String secretStore;

    @Arg(dest = "username")
    public String username;

    @Arg(dest = "keystore_auth_token")
    public boolean keystoreAuthToken;

    /**
     * Unlike the other booleans, this option takes an explicit value, not a storeTrue flag.
     */
    @Arg(dest = "create_partitioned_graphs_with_graph_builder")
    public boolean createPartitionedGraphsWithGraphBuilder;

    /**
     * Parse a string array as arguments.
     *
     * @param args the arguments.
     * @return the parsed arguments.
     * @throws ArgumentParserException if parsing of arguments fails.
     */
    public static Arguments parseArgs(ArgumentParser parser, String[] args) throws ArgumentParserException {
        // Only parser.printVersion, called for --version, shows this text.
        parser.version("PGX Shell " + Versions.getVersionOf(Shell.class));
        parser.addArgument("--help", "-h").action(storeTrue()).help("print the help and exit");

        parser.addArgument("--version").action(storeTrue()).help("show PGX version and exit");

        parser.addArgument("--idle_timeout").type(Long.class)
                .help("after how many seconds the shell session will time out."
                        + " If not set, server default will be used. Note that overwriting the server default"
                        + " might be forbidden by PGX engine config.");

        parser.addArgument("--task_timeout").type(Long.class)
                .help("after how many seconds tasks submitted by the shell session will time out."
                        + " If not set, server default will be used. Note that overwriting the server default"
                        + " might be forbidden by PGX engine config.");

        // When this option is absent, baseUrl stays null and Utils creates an embedded instance.
        // Authentication and the keystore token are only used when it is set.
        parser.addArgument("--" + BASE_URL, "-b").type(String.class)
                .help("if a base url is given, a PGX remote shell is started connecting "
                        + "to the given PGX web server url. If no base url is given, PGX shell will start "
                        + "in embedded mode, meaning a local PGX engine will be started, all requests being "
                        + "direct function calls instead of REST requests. ");

        // storeTrue together with setDefault(false), so the field is false unless the flag is
        // present.
        parser.addArgument("--" + NO_BANNER, "-n").type(boolean.class).action(storeTrue())
                .help("do not print a banner on shell start").setDefault(false);

        parser.addArgument("--no_connect").type(boolean.class).action(storeTrue())
                .help("if given, shell will not start / connect to PGX nor create a session").setDefault(false);

        // nargs "?" makes the script optional, so it is null when absent, and Shell then starts an
        // interactive session. fileType checks at parse time that the path is an existing,
        // readable file; if not, parsing throws ArgumentParserException.
        parser.addArgument("script").type(fileType().verifyIsFile().verifyCanRead())
                .help("path to a script to execute").nargs("?");

        // Declared after script, so the first positional always becomes the script and only the
        // following ones go here.
        parser.addArgument("script_args")
                .help("arguments to be passed to script. "
                        + "Arguments can be accessed inside the script using the 'args' list variable.")
                .nargs("*");

        parser.addArgument("--keep_running").action(storeTrue())
                .help("if set and a script is given, the shell will not exit after the given "
                        + "script finished executing successfully. If the given script throws an uncaught exception, "
                        + "the shell will terminate upon hitting that exception regardless of this flag.");


        parser.addArgument("--cctrace").action(storeTrue()).help("if set to true, log all Control and Core calls");

        parser.addArgument("--secret_store").type(String.class)
                .help("path to the Java Keystore containing required secrets");

        // Argument groups only arrange the help output; options in a group are parsed like any
        // other option.
        ArgumentGroup embedded = parser.addArgumentGroup("optional embedded shell arguments");
        embedded.addArgument("--pgx_conf", "-c").type(fileType().verifyIsFile().verifyCanRead()).help(
                "path to PGX config file. If not set, PGX looks at default locations. See the 'Engine and Runtime Configuration Guide' in the PGX documentation.");

        ArgumentGroup authGroup = parser.addArgumentGroup("optional authentication arguments (client/remote shell only)");
        authGroup.addArgument("--username", "-u").type(String.class)
                .help("username to use for authentication. Password will be prompted.");
        authGroup.addArgument("--" + TRUSTSTORE, "-T").type(String.class).help("if connection is over SSL/TLS, this "
                + "sets the path to the trust store for the server certificate. This is equivalent to "
                + "setting to Java system property 'javax.net.ssl.trustStore'. If set, the system property will be "
                + "ignored.");
        // The keystore password is prompted for in Utils, not here; this option only stores the
        // path.
        authGroup.addArgument("--" + KEYSTORE, "-k").type(String.class).help("if server requires SSL/TLS client "
                + "authentication, this sets the path to the keystore containing the certificate to be sent to the "
                + "server. This is equivalent to setting the Java system property 'javax.net.ssl.keyStore'. A first "
                + "access to the keystore will be attempted without password and in case of failure the user will "
                + "be prompted for the password, which is equivalent to setting it in 'javax.net.ssl.keyStorePassword'. "
                + "A second access will be attempted with this password and this program will terminate in case of "
                + "failure.");
        // Only takes effect when both the base URL and the keystore are set, because Utils checks
        // all three before reading the token.
        authGroup.addArgument("--keystore_auth_token").action(storeTrue())
                .help("if a keystore path is set (using --"
                        + KEYSTORE + "/-k), then read the authorization token from that keystore using the alias \""
                        + AUTH_TOKEN_KEYSTORE_ALIAS + "\"");

        ArgumentGroup additionalClientConfig = parser.addArgumentGroup("optional client/remote shell arguments");
        // Each default is the ClientConfig default for the matching field, so an omitted option
        // behaves as if the client config had not been changed.
        additionalClientConfig.addArgument("--prefetch_size").type(int.class).help(
                "number of elements to be downloaded per HTTP request when iterating over big collections.").setDefault(
                        ClientConfig.Field.PREFETCH_SIZE.getDefaultVal());
        additionalClientConfig.addArgument("--upload_batch_size").type(int.class).help(
                "number of elements to be uploaded per request when sending big collections to the server.").setDefault(
                        ClientConfig.Field.UPLOAD_BATCH_SIZE.getDefaultVal());
        additionalClientConfig.addArgument("--remote_future_timeout").type(int.class).help(
                "timeout for GET requests waiting for a remote future to finish in milliseconds. See HTTP SO_TIMEOUT.")
                .setDefault(ClientConfig.Field.REMOTE_FUTURE_TIMEOUT.getDefaultVal());
        additionalClientConfig.addArgument("--pending_retry_interval").type(int.class)
                .help("how many milliseconds to wait before sending another request in case a GET request "
                        + "for a PgxRemoteFuture receives a 202 - Accepted response.")
                .setDefault(ClientConfig.Field.REMOTE_FUTURE_PENDING_RETRY_INTERVAL.getDefaultVal());
        additionalClientConfig.addArgument("--max_client_http_connections").type(int.class)
                .help("maximum number of connections to open to the PGX server")
                .setDefault(ClientConfig.Field.MAX_CLIENT_HTTP_CONNECTIONS.getDefaultVal());
        // The default is converted with toString so the field's type stays String, like a value
        // given on the command line.
        additionalClientConfig.addArgument("--client_server_interaction_mode").type(String.class)
                .help(
                        "client/server interaction mode. if 'async_polling' the PGX client would poll the status of the "
                                + "future until it's completed. If 'blocking' the PGX client would send a request to "
                                + "directly get the value of the future and the server would block until the future result "
                                + "is ready")
                .setDefault(ClientConfig.Field.CLIENT_SERVER_INTERACTION_MODE.getDefaultVal().toString());
        // No storeTrue, so a value must be passed, e.g.
        // "--create_partitioned_graphs_with_graph_builder true". argparse4j converts that value to
        // a boolean.
        additionalClientConfig.addArgument("--create_partitioned_graphs_with_graph_builder")
                .type(boolean.class)
                .help("if true, the Graph Builder will create partitioned graphs")
                .setDefault(ClientConfig.Field.CREATE_PARTITIONED_GRAPHS_WITH_GRAPH_BUILDER.getDefaultVal());

        // Parsing fills the fields through their @Arg annotations. An unknown option or a failed
        // file check throws ArgumentParserException, which Shell reports before exiting with
        // status -1.
        Arguments arguments = new Arguments();
        parser.parseArgs(args, arguments);
        return arguments;
    }
}
